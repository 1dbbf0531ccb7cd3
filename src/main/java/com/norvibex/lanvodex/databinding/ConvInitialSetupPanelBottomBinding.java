/*
 * Binds the conv_initial_setup_panel_bottom layout. Its RelativeLayout root holds a lock image, an
 * admin-control text, an in-app message switch with its description text, and a save button. The
 * inflate methods build the tree and pass the root to bind, which looks up the five children by id
 * and throws a NullPointerException naming the first one missing. stInAppMessage is the root
 * itself, so it needs no lookup and cannot be missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConvInitialSetupPanelBottomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView adminControlLock;

  /**
   * Same object as rootView and getRoot, assigned from the root in bind.
   */
  @NonNull
  public final RelativeLayout stInAppMessage;

  @NonNull
  public final Switch stInAppMessageToggle;

  @NonNull
  public final Button stSaveBtn;

  @NonNull
  public final TextView stTxtInAppMessageDesc;

  @NonNull
  public final TextView txtAdminControl;

  private ConvInitialSetupPanelBottomBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView adminControlLock, @NonNull RelativeLayout stInAppMessage,
      @NonNull Switch stInAppMessageToggle, @NonNull Button stSaveBtn,
      @NonNull TextView stTxtInAppMessageDesc, @NonNull TextView txtAdminControl) {
    this.rootView = rootView;
    this.adminControlLock = adminControlLock;
    this.stInAppMessage = stInAppMessage;
    this.stInAppMessageToggle = stInAppMessageToggle;
    this.stSaveBtn = stSaveBtn;
    this.stTxtInAppMessageDesc = stTxtInAppMessageDesc;
    this.txtAdminControl = txtAdminControl;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConvInitialSetupPanelBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConvInitialSetupPanelBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept detached so bind receives this layout's root instead of parent; when attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.conv_initial_setup_panel_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConvInitialSetupPanelBottomBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.admin_control_lock;
      ImageView adminControlLock = ViewBindings.findChildViewById(rootView, id);
      if (adminControlLock == null) {
        break missingId;
      }

      // The root is cast rather than searched for, since the child lookups do not examine rootView
      // itself; a root that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout stInAppMessage = (RelativeLayout) rootView;

      id = R.id.st_inAppMessageToggle;
      Switch stInAppMessageToggle = ViewBindings.findChildViewById(rootView, id);
      if (stInAppMessageToggle == null) {
        break missingId;
      }

      id = R.id.st_save_btn;
      Button stSaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (stSaveBtn == null) {
        break missingId;
      }

      id = R.id.st_txt_inAppMessageDesc;
      TextView stTxtInAppMessageDesc = ViewBindings.findChildViewById(rootView, id);
      if (stTxtInAppMessageDesc == null) {
        break missingId;
      }

      id = R.id.txt_admin_control;
      TextView txtAdminControl = ViewBindings.findChildViewById(rootView, id);
      if (txtAdminControl == null) {
        break missingId;
      }

      // Casts the root a second time for the rootView field, so this field and stInAppMessage
      // refer to the same view.
      return new ConvInitialSetupPanelBottomBinding((RelativeLayout) rootView, adminControlLock,
          stInAppMessage, stInAppMessageToggle, stSaveBtn, stTxtInAppMessageDesc, txtAdminControl);
    }
    // id is the last one tried before the break, for example st_save_btn if the switch was found
    // but the button was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
