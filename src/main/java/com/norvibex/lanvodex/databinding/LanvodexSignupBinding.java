/*
 * Binds the signup screen layout: name, password and phone inputs, signup and login buttons, terms
 * and privacy links, the app name, intro text and logo, plus two optional views. The inflate
 * overloads inflate the layout detached, attach it to the parent if asked, and defer to bind. bind
 * fetches the two optional views first without checking them, wraps the connectivity banner in its
 * own nested ConnectivityViewBinding when present, then checks each required child in turn and
 * throws naming the first one absent. Unlike the other layouts here, the root is stored without a
 * cast.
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

import com.norvibex.lanvodex.PhoneNumber.PhoneEditText;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.login.NUXFormEditText;

/**
 * Binding for lanvodex_signup. The root is kept as a plain View, so any root type is accepted. The
 * scrim and the connectivity banner may be null because their lookups are never checked. Every
 * other field is required.
 */
public final class LanvodexSignupBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final ConnectivityViewBinding connectivityBanner;

  @NonNull
  public final TextView nuPrivacyButton;

  @NonNull
  public final TextView nuTermsButton;

  @NonNull
  public final PhoneEditText phoneNumberEditText;

  @NonNull
  public final TextView policyLabel;

  @NonNull
  public final TextView seperator;

  @NonNull
  public final RelativeLayout signupSplashLayout;

  @NonNull
  public final Button vsLoginButton;

  @NonNull
  public final NUXFormEditText vsName;

  @NonNull
  public final NUXFormEditText vsPassword;

  @NonNull
  public final LinearLayout vsRelativeLayout;

  @NonNull
  public final Button vsSignupButton;

  @NonNull
  public final RelativeLayout vsTosBlock;

  @NonNull
  public final TextView vsLanvodexAppnameText;

  @NonNull
  public final TextView vsLanvodexIntroText;

  @NonNull
  public final ImageView vsLanvodexLogo;

  private LanvodexSignupBinding(@NonNull View rootView, @Nullable View cdlStatusBarScrim,
      @Nullable ConnectivityViewBinding connectivityBanner, @NonNull TextView nuPrivacyButton,
      @NonNull TextView nuTermsButton, @NonNull PhoneEditText phoneNumberEditText,
      @NonNull TextView policyLabel, @NonNull TextView seperator,
      @NonNull RelativeLayout signupSplashLayout, @NonNull Button vsLoginButton,
      @NonNull NUXFormEditText vsName, @NonNull NUXFormEditText vsPassword,
      @NonNull LinearLayout vsRelativeLayout, @NonNull Button vsSignupButton,
      @NonNull RelativeLayout vsTosBlock, @NonNull TextView vsLanvodexAppnameText,
      @NonNull TextView vsLanvodexIntroText, @NonNull ImageView vsLanvodexLogo) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.connectivityBanner = connectivityBanner;
    this.nuPrivacyButton = nuPrivacyButton;
    this.nuTermsButton = nuTermsButton;
    this.phoneNumberEditText = phoneNumberEditText;
    this.policyLabel = policyLabel;
    this.seperator = seperator;
    this.signupSplashLayout = signupSplashLayout;
    this.vsLoginButton = vsLoginButton;
    this.vsName = vsName;
    this.vsPassword = vsPassword;
    this.vsRelativeLayout = vsRelativeLayout;
    this.vsSignupButton = vsSignupButton;
    this.vsTosBlock = vsTosBlock;
    this.vsLanvodexAppnameText = vsLanvodexAppnameText;
    this.vsLanvodexIntroText = vsLanvodexIntroText;
    this.vsLanvodexLogo = vsLanvodexLogo;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LanvodexSignupBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanvodexSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the signup root, not the parent; when
    // attachToParent is set the view is added by hand on the next line, which throws if parent is
    // null.
    View root = inflater.inflate(R.layout.lanvodex_signup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanvodexSignupBinding bind(@NonNull View rootView) {
    // Each required lookup records its ID so that a missing view can be reported by name;
    // the status bar scrim and connectivity banner are optional.
    int id;
    missingId: {
      // The scrim's lookup result is kept as found, so a layout without it still binds and the
      // field is simply null.
      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);
      // id is overwritten before anything checks it, which does no harm because neither optional
      // lookup can break out to the error path.
      id = R.id.connectivity_banner;
      View connectivityBanner = ViewBindings.findChildViewById(rootView, id);
      ConnectivityViewBinding connectivityBanner_binding;
      if (connectivityBanner != null) {
        // Any exception ConnectivityViewBinding.bind throws for the banner propagates out of this
        // method, before any required view below is checked.
        connectivityBanner_binding = ConnectivityViewBinding.bind(connectivityBanner);
      } else {
        // Without a banner view the nested binding is null, matching the @Nullable field.
        connectivityBanner_binding = null;
      }

      // From here on every lookup is required; the first null breaks out with id still naming that
      // view, so a missing vs_password leaves id at R.id.vs_password even though vs_relativeLayout
      // and later IDs were never tried.
      id = R.id.nu_privacyButton;
      TextView nuPrivacyButton = ViewBindings.findChildViewById(rootView, id);
      if (nuPrivacyButton == null) {
        break missingId;
      }

      id = R.id.nu_termsButton;
      TextView nuTermsButton = ViewBindings.findChildViewById(rootView, id);
      if (nuTermsButton == null) {
        break missingId;
      }

      id = R.id.phone_number_editText;
      PhoneEditText phoneNumberEditText = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberEditText == null) {
        break missingId;
      }

      id = R.id.policy_label;
      TextView policyLabel = ViewBindings.findChildViewById(rootView, id);
      if (policyLabel == null) {
        break missingId;
      }

      id = R.id.seperator;
      TextView seperator = ViewBindings.findChildViewById(rootView, id);
      if (seperator == null) {
        break missingId;
      }

      id = R.id.signup_splash_layout;
      RelativeLayout signupSplashLayout = ViewBindings.findChildViewById(rootView, id);
      if (signupSplashLayout == null) {
        break missingId;
      }

      id = R.id.vs_loginButton;
      Button vsLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (vsLoginButton == null) {
        break missingId;
      }

      id = R.id.vs_name;
      NUXFormEditText vsName = ViewBindings.findChildViewById(rootView, id);
      if (vsName == null) {
        break missingId;
      }

      id = R.id.vs_password;
      NUXFormEditText vsPassword = ViewBindings.findChildViewById(rootView, id);
      if (vsPassword == null) {
        break missingId;
      }

      id = R.id.vs_relativeLayout;
      // The lookup is generic, so the view with this ID must really be a LinearLayout; another
      // type throws ClassCastException at this assignment rather than the missing-view error.
      LinearLayout vsRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (vsRelativeLayout == null) {
        break missingId;
      }

      id = R.id.vs_signup_button;
      Button vsSignupButton = ViewBindings.findChildViewById(rootView, id);
      if (vsSignupButton == null) {
        break missingId;
      }

      id = R.id.vs_tos_block;
      RelativeLayout vsTosBlock = ViewBindings.findChildViewById(rootView, id);
      if (vsTosBlock == null) {
        break missingId;
      }

      id = R.id.vs_lanvodex_appname_text;
      TextView vsLanvodexAppnameText = ViewBindings.findChildViewById(rootView, id);
      if (vsLanvodexAppnameText == null) {
        break missingId;
      }

      id = R.id.vs_lanvodex_intro_text;
      TextView vsLanvodexIntroText = ViewBindings.findChildViewById(rootView, id);
      if (vsLanvodexIntroText == null) {
        break missingId;
      }

      id = R.id.vs_lanvodex_logo;
      ImageView vsLanvodexLogo = ViewBindings.findChildViewById(rootView, id);
      if (vsLanvodexLogo == null) {
        break missingId;
      }

      // The nested banner binding, not the raw banner view, is stored, so callers reach the
      // banner's children through connectivityBanner.
      return new LanvodexSignupBinding(rootView, cdlStatusBarScrim, connectivityBanner_binding,
          nuPrivacyButton, nuTermsButton, phoneNumberEditText, policyLabel, seperator,
          signupSplashLayout, vsLoginButton, vsName, vsPassword, vsRelativeLayout, vsSignupButton,
          vsTosBlock, vsLanvodexAppnameText, vsLanvodexIntroText, vsLanvodexLogo);
    }
    // getResourceName throws Resources.NotFoundException if id is unknown to the root's resources,
    // so the NullPointerException is only reached for IDs those resources can name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
