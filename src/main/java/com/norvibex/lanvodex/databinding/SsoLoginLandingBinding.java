/*
 * Holds typed references to the seven views under the ScrollView root of the sso_login_landing
 * layout, among them an EditText, a Button, a ProgressBar and a WebView. Instances come only from
 * bind, called directly or through inflate. bind checks every view before construction, so a built
 * binding has no null field. If the layout lacks any of these ids, bind throws with that id's
 * resource name instead.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SsoLoginLandingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText ssoLlEmail;

  @NonNull
  public final Button ssoLlLoginButton;

  @NonNull
  public final TextView ssoLlNoticeTextView;

  @NonNull
  public final ProgressBar ssoLlProgressBar;

  @NonNull
  public final RelativeLayout ssoLlRelativeLayout;

  @NonNull
  public final ImageView ssoLlTitleBarIcon;

  @NonNull
  public final WebView ssoLlWebView;

  /**
   * Private, so the non-null guarantee on the public fields rests entirely on bind's checks.
   */
  private SsoLoginLandingBinding(@NonNull ScrollView rootView, @NonNull EditText ssoLlEmail,
      @NonNull Button ssoLlLoginButton, @NonNull TextView ssoLlNoticeTextView,
      @NonNull ProgressBar ssoLlProgressBar, @NonNull RelativeLayout ssoLlRelativeLayout,
      @NonNull ImageView ssoLlTitleBarIcon, @NonNull WebView ssoLlWebView) {
    this.rootView = rootView;
    this.ssoLlEmail = ssoLlEmail;
    this.ssoLlLoginButton = ssoLlLoginButton;
    this.ssoLlNoticeTextView = ssoLlNoticeTextView;
    this.ssoLlProgressBar = ssoLlProgressBar;
    this.ssoLlRelativeLayout = ssoLlRelativeLayout;
    this.ssoLlTitleBarIcon = ssoLlTitleBarIcon;
    this.ssoLlWebView = ssoLlWebView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SsoLoginLandingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; use the other overload when the root must
    // take its layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SsoLoginLandingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout root itself rather than the parent,
    // which is what bind expects. The addView below attaches it only on request and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.sso_login_landing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SsoLoginLandingBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that is missing.
    int id;
    // For example, if only sso_ll_progressBar is absent, the email, button and notice lookups
    // pass, the fourth lookup breaks out, and the message names sso_ll_progressBar.
    missingId: {
      id = R.id.sso_ll_email;
      EditText ssoLlEmail = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlEmail == null) {
        break missingId;
      }

      id = R.id.sso_ll_login_button;
      Button ssoLlLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlLoginButton == null) {
        break missingId;
      }

      id = R.id.sso_ll_notice_textView;
      TextView ssoLlNoticeTextView = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlNoticeTextView == null) {
        break missingId;
      }

      id = R.id.sso_ll_progressBar;
      ProgressBar ssoLlProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlProgressBar == null) {
        break missingId;
      }

      id = R.id.sso_ll_relativeLayout;
      RelativeLayout ssoLlRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlRelativeLayout == null) {
        break missingId;
      }

      id = R.id.sso_ll_titleBarIcon;
      ImageView ssoLlTitleBarIcon = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlTitleBarIcon == null) {
        break missingId;
      }

      id = R.id.sso_ll_webView;
      WebView ssoLlWebView = ViewBindings.findChildViewById(rootView, id);
      if (ssoLlWebView == null) {
        break missingId;
      }

      // Only reached when all seven lookups returned non-null; the cast requires the layout root
      // to be a ScrollView.
      return new SsoLoginLandingBinding((ScrollView) rootView, ssoLlEmail, ssoLlLoginButton,
          ssoLlNoticeTextView, ssoLlProgressBar, ssoLlRelativeLayout, ssoLlTitleBarIcon,
          ssoLlWebView);
    }
    // Builds the message from the resource name rather than the number, so the failure points at
    // the entry in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
