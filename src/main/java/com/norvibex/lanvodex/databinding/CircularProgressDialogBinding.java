/*
 * Gives typed access to the circular_progress_dialog layout: a ConstraintLayout root with a
 * ProgressBar and a TextView for the progress message. inflate creates the layout and passes its
 * root to bind, which resolves the bar and then the text by id and throws a NullPointerException
 * naming the first one missing; the root is cast only when the binding is built.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class CircularProgressDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar dialogProgressBar;

  @NonNull
  public final TextView messageDetailActionProgressText;

  private CircularProgressDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar dialogProgressBar,
      @NonNull TextView messageDetailActionProgressText) {
    this.rootView = rootView;
    this.dialogProgressBar = dialogProgressBar;
    this.messageDetailActionProgressText = messageDetailActionProgressText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that was passed to bind, typed as ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static CircularProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CircularProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; with attachToParent true the view is added to parent explicitly, so
    // parent must not be null then.
    View root = inflater.inflate(R.layout.circular_progress_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CircularProgressDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.dialog_progress_bar;
      ProgressBar dialogProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgressBar == null) {
        break missingId;
      }

      // Checked only after the progress bar was found, so when both are absent the error names
      // dialog_progress_bar.
      id = R.id.message_detailAction_progress_text;
      TextView messageDetailActionProgressText = ViewBindings.findChildViewById(rootView, id);
      if (messageDetailActionProgressText == null) {
        break missingId;
      }

      return new CircularProgressDialogBinding((ConstraintLayout) rootView, dialogProgressBar,
          messageDetailActionProgressText);
    }
    // getResourceName throws Resources.NotFoundException instead if id is unknown to the root's
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
