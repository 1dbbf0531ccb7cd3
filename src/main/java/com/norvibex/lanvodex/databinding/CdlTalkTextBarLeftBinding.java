/*
 * Gives typed access to the cdl_talk_text_bar_left layout: a RelativeLayout root holding a
 * ModernEmojiEditText and a LinearLayout container. inflate builds the layout and passes its root
 * to bind. bind looks up both children by id, text field first, and throws a NullPointerException
 * carrying the resource name of the first one absent, so a returned binding never has a null
 * field.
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

public final class CdlTalkTextBarLeftBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ModernEmojiEditText cdlTextField;

  /**
   * Same object as the root view; bind takes it from the root rather than from a lookup.
   */
  @NonNull
  public final RelativeLayout ttbRelativeLayout;

  @NonNull
  public final LinearLayout ttbTextContainer;

  private CdlTalkTextBarLeftBinding(@NonNull RelativeLayout rootView,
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
  public static CdlTalkTextBarLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CdlTalkTextBarLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; when attachToParent is true the view is added explicitly afterwards,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.cdl_talk_text_bar_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CdlTalkTextBarLeftBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.cdl_textField;
      ModernEmojiEditText cdlTextField = ViewBindings.findChildViewById(rootView, id);
      if (cdlTextField == null) {
        break missingId;
      }

      // The root is cast only after the text field lookup, so a missing cdl_textField is reported
      // before a root of the wrong type would throw ClassCastException.
      RelativeLayout ttbRelativeLayout = (RelativeLayout) rootView;

      id = R.id.ttb_text_container;
      LinearLayout ttbTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (ttbTextContainer == null) {
        break missingId;
      }

      return new CdlTalkTextBarLeftBinding((RelativeLayout) rootView, cdlTextField,
          ttbRelativeLayout, ttbTextContainer);
    }
    // Reached only through a break, with id holding the view that failed; the resource name makes
    // the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
