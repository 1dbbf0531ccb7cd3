/*
 * Binds the invite_options_cell layout's checkbox and two text views to final fields. inflate
 * creates the layout and passes its root to bind, which resolves the three children by ID in order
 * and throws on the first one missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class InviteOptionsCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox iocChkBox;

  @NonNull
  public final TextView iocInviteLabel;

  @NonNull
  public final TextView iocInviteMethod;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private InviteOptionsCellBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox iocChkBox,
      @NonNull TextView iocInviteLabel, @NonNull TextView iocInviteMethod) {
    this.rootView = rootView;
    this.iocChkBox = iocChkBox;
    this.iocInviteLabel = iocInviteLabel;
    this.iocInviteMethod = iocInviteMethod;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InviteOptionsCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InviteOptionsCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflated root as the result. A true attachToParent needs a non-null parent
    // for addView.
    View root = inflater.inflate(R.layout.invite_options_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InviteOptionsCellBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its ID for the error message.
    int id;
    // A break leaves id on the first absent view. For example, if ioc_chkBox is found but
    // ioc_inviteLabel is not, the error names ioc_inviteLabel.
    missingId: {
      id = R.id.ioc_chkBox;
      CheckBox iocChkBox = ViewBindings.findChildViewById(rootView, id);
      if (iocChkBox == null) {
        break missingId;
      }

      id = R.id.ioc_inviteLabel;
      TextView iocInviteLabel = ViewBindings.findChildViewById(rootView, id);
      if (iocInviteLabel == null) {
        break missingId;
      }

      id = R.id.ioc_inviteMethod;
      TextView iocInviteMethod = ViewBindings.findChildViewById(rootView, id);
      if (iocInviteMethod == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root, or ClassCastException is thrown.
      return new InviteOptionsCellBinding((RelativeLayout) rootView, iocChkBox, iocInviteLabel,
          iocInviteMethod);
    }
    // Reached only through a break; the ID becomes its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
