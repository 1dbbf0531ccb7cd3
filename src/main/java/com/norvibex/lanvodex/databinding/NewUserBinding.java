/*
 * Inflates the new_user layout and binds its LinearLayout root with ten required children: four
 * Buttons, four TextViews, a RelativeLayout and an ImageView. bind looks them up in field order
 * and throws a NullPointerException naming the first id not found. The private constructor runs
 * only when all ten exist, so callers never receive a partly filled binding.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class NewUserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView llCopyright;

  @NonNull
  public final TextView nuBizLoginText;

  @NonNull
  public final Button nuLogin;

  @NonNull
  public final Button nuPrivacyButton;

  @NonNull
  public final Button nuSignup;

  @NonNull
  public final Button nuTermsButton;

  @NonNull
  public final TextView policyLabel;

  @NonNull
  public final TextView seperator;

  @NonNull
  public final RelativeLayout tosBlock;

  @NonNull
  public final ImageView vlTitleBarIcon;

  /**
   * Takes the views in the same order bind finds them. It does no checks of its own, and bind is
   * its only caller here.
   */
  private NewUserBinding(@NonNull LinearLayout rootView, @NonNull TextView llCopyright,
      @NonNull TextView nuBizLoginText, @NonNull Button nuLogin, @NonNull Button nuPrivacyButton,
      @NonNull Button nuSignup, @NonNull Button nuTermsButton, @NonNull TextView policyLabel,
      @NonNull TextView seperator, @NonNull RelativeLayout tosBlock,
      @NonNull ImageView vlTitleBarIcon) {
    this.rootView = rootView;
    this.llCopyright = llCopyright;
    this.nuBizLoginText = nuBizLoginText;
    this.nuLogin = nuLogin;
    this.nuPrivacyButton = nuPrivacyButton;
    this.nuSignup = nuSignup;
    this.nuTermsButton = nuTermsButton;
    this.policyLabel = policyLabel;
    this.seperator = seperator;
    this.tosBlock = tosBlock;
    this.vlTitleBarIcon = vlTitleBarIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching stays false so the inflater hands back the layout root for bind; the parent only
    // shapes layout parameters, and addView attaches afterwards.
    View root = inflater.inflate(R.layout.new_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewUserBinding bind(@NonNull View rootView) {
    int id;
    // Example: if tos_block is absent, the eight lookups before it succeed, id becomes
    // R.id.tos_block, and the null result breaks out. The exception names tos_block, and
    // vl_titleBarIcon is never looked up. Because only the first gap is reported, adding one
    // missing view can expose the next on the following run.
    missingId: {
      id = R.id.ll_copyright;
      TextView llCopyright = ViewBindings.findChildViewById(rootView, id);
      if (llCopyright == null) {
        break missingId;
      }

      // The field name follows the layout's id, mixed casing included. If the id is renamed in the
      // layout, this R.id reference stops compiling until it is updated.
      id = R.id.nu_biz_loginText;
      TextView nuBizLoginText = ViewBindings.findChildViewById(rootView, id);
      if (nuBizLoginText == null) {
        break missingId;
      }

      id = R.id.nu_login;
      // A Button is declared here, so the view with this id must be a Button or a subclass, or the
      // assignment throws ClassCastException.
      Button nuLogin = ViewBindings.findChildViewById(rootView, id);
      if (nuLogin == null) {
        break missingId;
      }

      id = R.id.nu_privacyButton;
      Button nuPrivacyButton = ViewBindings.findChildViewById(rootView, id);
      if (nuPrivacyButton == null) {
        break missingId;
      }

      id = R.id.nu_signup;
      Button nuSignup = ViewBindings.findChildViewById(rootView, id);
      if (nuSignup == null) {
        break missingId;
      }

      id = R.id.nu_termsButton;
      Button nuTermsButton = ViewBindings.findChildViewById(rootView, id);
      if (nuTermsButton == null) {
        break missingId;
      }

      id = R.id.policy_label;
      TextView policyLabel = ViewBindings.findChildViewById(rootView, id);
      if (policyLabel == null) {
        break missingId;
      }

      id = R.id.seperator;
      // The view only needs to be a TextView or a subclass. Since Button extends TextView, a
      // Button with this id would also pass.
      TextView seperator = ViewBindings.findChildViewById(rootView, id);
      if (seperator == null) {
        break missingId;
      }

      id = R.id.tos_block;
      RelativeLayout tosBlock = ViewBindings.findChildViewById(rootView, id);
      if (tosBlock == null) {
        break missingId;
      }

      id = R.id.vl_titleBarIcon;
      ImageView vlTitleBarIcon = ViewBindings.findChildViewById(rootView, id);
      if (vlTitleBarIcon == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new NewUserBinding((LinearLayout) rootView, llCopyright, nuBizLoginText, nuLogin,
          nuPrivacyButton, nuSignup, nuTermsButton, policyLabel, seperator, tosBlock,
          vlTitleBarIcon);
    }
    // Converts the failing numeric id to its resource name so the exception text identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
