/*
 * Binds the unexpected-error dialog layout, whose root is a ConstraintLayout holding a cancel
 * button and a text view. inflate inflates the layout and passes the root to bind. bind finds the
 * two children by id, cancel button first, and returns a binding over them, or throws a
 * NullPointerException naming the id it did not find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class UnexpectedErrorDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button dialogCancel;

  @NonNull
  public final TextView messageDetailActionText;

  /**
   * Private, so only bind creates instances, once both children have been found.
   */
  private UnexpectedErrorDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button dialogCancel, @NonNull TextView messageDetailActionText) {
    this.rootView = rootView;
    this.dialogCancel = dialogCancel;
    this.messageDetailActionText = messageDetailActionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnexpectedErrorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnexpectedErrorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the returned view is the dialog root. When attachToParent is
    // true, the root is then added to parent, which must be non-null.
    View root = inflater.inflate(R.layout.unexpected_error_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnexpectedErrorDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.dialog_cancel;
      // Cast to Button on assignment, so a view with this id but of another class throws
      // ClassCastException here.
      Button dialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (dialogCancel == null) {
        break missingId;
      }

      id = R.id.message_detailAction_text;
      TextView messageDetailActionText = ViewBindings.findChildViewById(rootView, id);
      if (messageDetailActionText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root throws
      // ClassCastException after both lookups pass.
      return new UnexpectedErrorDialogBinding((ConstraintLayout) rootView, dialogCancel,
          messageDetailActionText);
    }
    // id names the failing lookup. If the cancel button is missing, the text view is never
    // searched and the message names dialog_cancel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
