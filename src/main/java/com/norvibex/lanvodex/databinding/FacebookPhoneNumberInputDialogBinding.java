/*
 * Wraps the phone-number input dialog layout, holding a country-code button, a phone input field,
 * the noshow checkbox with its text, and message and disclaimer text views. The inflate overloads
 * build the tree and pass its root to bind, which resolves all six children in a fixed order and
 * constructs the holder only when every one is present; otherwise it throws naming the first
 * missing id.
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

public final class FacebookPhoneNumberInputDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button fbpCcodeButton;

  @NonNull
  public final TextView fbpDisclaimer;

  @NonNull
  public final TextView fbpMessage;

  @NonNull
  public final CheckBox fbpNoshowCheckbox;

  @NonNull
  public final TextView fbpNoshowText;

  @NonNull
  public final EditText fbpPhoneInput;

  private FacebookPhoneNumberInputDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull Button fbpCcodeButton, @NonNull TextView fbpDisclaimer,
      @NonNull TextView fbpMessage, @NonNull CheckBox fbpNoshowCheckbox,
      @NonNull TextView fbpNoshowText, @NonNull EditText fbpPhoneInput) {
    this.rootView = rootView;
    this.fbpCcodeButton = fbpCcodeButton;
    this.fbpDisclaimer = fbpDisclaimer;
    this.fbpMessage = fbpMessage;
    this.fbpNoshowCheckbox = fbpNoshowCheckbox;
    this.fbpNoshowText = fbpNoshowText;
    this.fbpPhoneInput = fbpPhoneInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FacebookPhoneNumberInputDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent, so the root is detached and has no
    // parent-supplied layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FacebookPhoneNumberInputDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; addView attaches the root afterwards instead,
    // which requires parent to be non-null when the flag is set.
    View root = inflater.inflate(R.layout.facebook_phone_number_input_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FacebookPhoneNumberInputDialogBinding bind(@NonNull View rootView) {
    int id;
    // Checks run button, disclaimer, message, checkbox, noshow text, phone input; each stores its
    // id first, so with the checkbox missing the break carries R.id.fbp_noshow_checkbox out of the
    // block and the later views are not searched.
    missingId: {
      id = R.id.fbp_ccode_button;
      Button fbpCcodeButton = ViewBindings.findChildViewById(rootView, id);
      if (fbpCcodeButton == null) {
        break missingId;
      }

      id = R.id.fbp_disclaimer;
      TextView fbpDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (fbpDisclaimer == null) {
        break missingId;
      }

      id = R.id.fbp_message;
      TextView fbpMessage = ViewBindings.findChildViewById(rootView, id);
      if (fbpMessage == null) {
        break missingId;
      }

      id = R.id.fbp_noshow_checkbox;
      CheckBox fbpNoshowCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (fbpNoshowCheckbox == null) {
        break missingId;
      }

      id = R.id.fbp_noshow_text;
      TextView fbpNoshowText = ViewBindings.findChildViewById(rootView, id);
      if (fbpNoshowText == null) {
        break missingId;
      }

      id = R.id.fbp_phone_input;
      EditText fbpPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (fbpPhoneInput == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the cast requires the root to be a
      // RelativeLayout.
      return new FacebookPhoneNumberInputDialogBinding((RelativeLayout) rootView, fbpCcodeButton,
          fbpDisclaimer, fbpMessage, fbpNoshowCheckbox, fbpNoshowText, fbpPhoneInput);
    }
    // getResourceName turns the failing id into a package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
