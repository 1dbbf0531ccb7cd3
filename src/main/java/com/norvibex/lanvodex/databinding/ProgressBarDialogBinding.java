/*
 * Binds the progress_bar_dialog layout, whose root is a LinearLayout, to a cancel ImageButton, a
 * TextView and the root itself. bind looks up the two child views by id and throws a
 * NullPointerException naming the first one missing. Only after both are found does it cast the
 * root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ProgressBarDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton messageDetailActionProgressCancel;

  @NonNull
  public final TextView messageDetailActionProgressText;

  /**
   * This is the same object as rootView; bind assigns it from the root instead of looking it up by
   * id, since the child search does not match the root itself.
   */
  @NonNull
  public final LinearLayout progressBarLayout;

  private ProgressBarDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton messageDetailActionProgressCancel,
      @NonNull TextView messageDetailActionProgressText, @NonNull LinearLayout progressBarLayout) {
    this.rootView = rootView;
    this.messageDetailActionProgressCancel = messageDetailActionProgressCancel;
    this.messageDetailActionProgressText = messageDetailActionProgressText;
    this.progressBarLayout = progressBarLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressBarDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressBarDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params. Attachment happens on the next lines, and
    // bind then runs on the root.
    View root = inflater.inflate(R.layout.progress_bar_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressBarDialogBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing required view.
    int id;
    missingId: {
      // If this button is missing, the error names this id and the text view is not searched.
      id = R.id.messageDetailActionProgressCancel;
      ImageButton messageDetailActionProgressCancel = ViewBindings.findChildViewById(rootView, id);
      if (messageDetailActionProgressCancel == null) {
        break missingId;
      }

      id = R.id.messageDetailActionProgressText;
      TextView messageDetailActionProgressText = ViewBindings.findChildViewById(rootView, id);
      if (messageDetailActionProgressText == null) {
        break missingId;
      }

      // This cast comes after the lookups, so a root of another ViewGroup type that has both
      // children fails here with a ClassCastException; the same cast is repeated for rootView
      // below.
      LinearLayout progressBarLayout = (LinearLayout) rootView;

      return new ProgressBarDialogBinding((LinearLayout) rootView,
          messageDetailActionProgressCancel, messageDetailActionProgressText, progressBarLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
