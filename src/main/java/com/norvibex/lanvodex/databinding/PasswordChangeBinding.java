/*
 * Exposes the views of the password_change layout through final fields, with the RelativeLayout
 * root serving both as getRoot() and as pcPasswordChangeLayout. Callers obtain an instance only
 * through inflate or bind; both end in bind, which resolves the five child views one after another
 * and stops at the first that is missing. The resulting object holds no state beyond these
 * references.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class PasswordChangeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button pcPasswordChangeButton;

  @NonNull
  public final EditText pcPasswordChangeEdit;

  /**
   * Same object as rootView: bind assigns the cast root to both.
   */
  @NonNull
  public final RelativeLayout pcPasswordChangeLayout;

  @NonNull
  public final TextView pcPasswordChangeTxt;

  @NonNull
  public final TextView pcPasswordChangeTxtDesc;

  @NonNull
  public final CheckBox pcPasswordShowCheck;

  private PasswordChangeBinding(@NonNull RelativeLayout rootView,
      @NonNull Button pcPasswordChangeButton, @NonNull EditText pcPasswordChangeEdit,
      @NonNull RelativeLayout pcPasswordChangeLayout, @NonNull TextView pcPasswordChangeTxt,
      @NonNull TextView pcPasswordChangeTxtDesc, @NonNull CheckBox pcPasswordShowCheck) {
    this.rootView = rootView;
    this.pcPasswordChangeButton = pcPasswordChangeButton;
    this.pcPasswordChangeEdit = pcPasswordChangeEdit;
    this.pcPasswordChangeLayout = pcPasswordChangeLayout;
    this.pcPasswordChangeTxt = pcPasswordChangeTxt;
    this.pcPasswordChangeTxtDesc = pcPasswordChangeTxtDesc;
    this.pcPasswordShowCheck = pcPasswordShowCheck;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasswordChangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasswordChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView below rather than passed to inflate, so a true flag
    // with a null parent fails there with a NullPointerException.
    View root = inflater.inflate(R.layout.password_change, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordChangeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Worked case: if the button is found but the EditText is not, id is left at
    // R.id.pc_password_change_edit when the break fires, so the message names that id and the
    // remaining lookups never run.
    missingId: {
      id = R.id.pc_password_change_button;
      Button pcPasswordChangeButton = ViewBindings.findChildViewById(rootView, id);
      if (pcPasswordChangeButton == null) {
        break missingId;
      }

      id = R.id.pc_password_change_edit;
      EditText pcPasswordChangeEdit = ViewBindings.findChildViewById(rootView, id);
      if (pcPasswordChangeEdit == null) {
        break missingId;
      }

      // The root view itself fills the layout field, so there is no lookup or null check; a
      // non-RelativeLayout root throws ClassCastException here.
      RelativeLayout pcPasswordChangeLayout = (RelativeLayout) rootView;

      id = R.id.pc_password_change_txt;
      TextView pcPasswordChangeTxt = ViewBindings.findChildViewById(rootView, id);
      if (pcPasswordChangeTxt == null) {
        break missingId;
      }

      id = R.id.pc_password_change_txt_desc;
      TextView pcPasswordChangeTxtDesc = ViewBindings.findChildViewById(rootView, id);
      if (pcPasswordChangeTxtDesc == null) {
        break missingId;
      }

      id = R.id.pc_password_show_check;
      CheckBox pcPasswordShowCheck = ViewBindings.findChildViewById(rootView, id);
      if (pcPasswordShowCheck == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, which is what lets the fields be
      // marked @NonNull.
      return new PasswordChangeBinding((RelativeLayout) rootView, pcPasswordChangeButton,
          pcPasswordChangeEdit, pcPasswordChangeLayout, pcPasswordChangeTxt, pcPasswordChangeTxtDesc,
          pcPasswordShowCheck);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
