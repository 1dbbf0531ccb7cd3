/*
 * Binds the reply_to_text_row layout, a LinearLayout root holding a header and a body TextView,
 * into typed fields. inflate builds the tree, optionally attaches it, and then calls bind. bind
 * finds reply_body before reply_header and throws a NullPointerException naming whichever one is
 * missing first.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ReplyToTextRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView replyBody;

  @NonNull
  public final TextView replyHeader;

  /**
   * Refers to the root itself, so this field and getRoot return the same object.
   */
  @NonNull
  public final LinearLayout replyToTextViewId;

  private ReplyToTextRowBinding(@NonNull LinearLayout rootView, @NonNull TextView replyBody,
      @NonNull TextView replyHeader, @NonNull LinearLayout replyToTextViewId) {
    this.rootView = rootView;
    this.replyBody = replyBody;
    this.replyHeader = replyHeader;
    this.replyToTextViewId = replyToTextViewId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReplyToTextRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReplyToTextRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true and a null parent, the call fails at addView below, after inflation
    // has already run.
    View root = inflater.inflate(R.layout.reply_to_text_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReplyToTextRowBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    missingId: {
      TextView replyBody = ViewBindings.findChildViewById(rootView, R.id.reply_body);
      if (replyBody == null) {
        id = R.id.reply_body;
        break missingId;
      }

      TextView replyHeader = ViewBindings.findChildViewById(rootView, R.id.reply_header);
      if (replyHeader == null) {
        id = R.id.reply_header;
        break missingId;
      }

      // The lookup searches only below rootView, so the root is covered by this cast, which needs
      // the root to be a LinearLayout.
      LinearLayout replyToTextViewId = (LinearLayout) rootView;

      return new ReplyToTextRowBinding((LinearLayout) rootView, replyBody, replyHeader,
          replyToTextViewId);
    }
    // Reached only through a break, so id is always assigned here. getResourceName turns it into
    // the package-qualified name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
