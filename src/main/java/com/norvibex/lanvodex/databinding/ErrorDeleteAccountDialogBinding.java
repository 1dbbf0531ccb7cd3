/*
 * Wraps the account-deletion error dialog layout, exposing its message text view and OK button.
 * The inflate overloads create the tree and defer to bind, which resolves both children by id
 * before constructing the holder, or throws with the name of the first id it could not resolve.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ErrorDeleteAccountDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final Button okButton;

  /**
   * Only bind calls this constructor, after confirming both views exist, so the public fields are
   * non-null.
   */
  private ErrorDeleteAccountDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView errorMessage, @NonNull Button okButton) {
    this.rootView = rootView;
    this.errorMessage = errorMessage;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorDeleteAccountDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorDeleteAccountDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given false, so attaching happens only through addView when asked, and then
    // parent must not be null.
    View root = inflater.inflate(R.layout.error_delete_account_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorDeleteAccountDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id is recorded before each lookup, so if errorMessage is found but okButton is not,
      // the break leaves R.id.okButton in id.
      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      return new ErrorDeleteAccountDialogBinding((RelativeLayout) rootView, errorMessage, okButton
          );
    }
    // Turns the numeric id into its resource name, e.g. com.norvibex.lanvodex:id/okButton, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
