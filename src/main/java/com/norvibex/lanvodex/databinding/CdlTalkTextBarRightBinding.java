/*
 * Binds the cdl_talk_text_bar_right layout to typed fields: the RelativeLayout root, a
 * ModernEmojiEditText and a LinearLayout container. inflate inflates the layout and calls bind on
 * its root. bind resolves cdl_textField and then ttb_text_container by id and stops at the first
 * one not found, throwing a NullPointerException that names it, so the constructor only ever
 * receives non-null views.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.ModernEmojiEditText;
import com.norvibex.lanvodex.R;

public final class CdlTalkTextBarRightBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ModernEmojiEditText cdlTextField;

  /**
   * Holds the root itself, cast in bind, not a separately found child; it is the same object as
   * rootView.
   */
  @NonNull
  public final RelativeLayout ttbRelativeLayout;

  @NonNull
  public final LinearLayout ttbTextContainer;

  private CdlTalkTextBarRightBinding(@NonNull RelativeLayout rootView,
      @NonNull ModernEmojiEditText cdlTextField, @NonNull RelativeLayout ttbRelativeLayout,
      @NonNull LinearLayout ttbTextContainer) {
    this.rootView = rootView;
    this.cdlTextField = cdlTextField;
    this.ttbRelativeLayout = ttbRelativeLayout;
    this.ttbTextContainer = ttbTextContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CdlTalkTextBarRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CdlTalkTextBarRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater use it for layout params while leaving
    // the actual adding to the branch below, which fails on a null parent.
    View root = inflater.inflate(R.layout.cdl_talk_text_bar_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CdlTalkTextBarRightBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.cdl_textField;
      ModernEmojiEditText cdlTextField = ViewBindings.findChildViewById(rootView, id);
      if (cdlTextField == null) {
        break missingId;
      }

      // This cast happens between the two lookups: a missing text field is reported first, and a
      // non-RelativeLayout root throws ClassCastException before the container is searched.
      RelativeLayout ttbRelativeLayout = (RelativeLayout) rootView;

      id = R.id.ttb_text_container;
      LinearLayout ttbTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (ttbTextContainer == null) {
        break missingId;
      }

      return new CdlTalkTextBarRightBinding((RelativeLayout) rootView, cdlTextField,
          ttbRelativeLayout, ttbTextContainer);
    }
    // id still holds whichever lookup failed, so the resource name in the message points to that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
