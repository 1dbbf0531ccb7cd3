/*
 * Wraps the root of the activity_facebook_prominent_disclosure layout and resolves its child views
 * once. bind requires the barrier, the login button, the disclosure text and the skip button, and
 * treats the status bar scrim as optional. If a required view is missing, binding stops with an
 * exception naming its id. inflate builds the layout and passes its root to bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.login.FBLoginButton;

/**
 * A view binding class for the layout file {@code activity_facebook_prominent_disclosure.xml}
 *
 * It references all IDed views.
 */
public final class ActivityFacebookProminentDisclosureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier;

  /**
   * bind stores whatever the lookup returns, so this is null when the inflated layout has no view
   * with that id.
   */
  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final FBLoginButton llFbLoginButton;

  @NonNull
  public final TextView prominentDisclosureText;

  @NonNull
  public final AppCompatButton skippedFacebookLogin;

  private ActivityFacebookProminentDisclosureBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier, @Nullable View cdlStatusBarScrim,
      @NonNull FBLoginButton llFbLoginButton, @NonNull TextView prominentDisclosureText,
      @NonNull AppCompatButton skippedFacebookLogin) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.llFbLoginButton = llFbLoginButton;
    this.prominentDisclosureText = prominentDisclosureText;
    this.skippedFacebookLogin = skippedFacebookLogin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFacebookProminentDisclosureBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so the root receives no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFacebookProminentDisclosureBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; parent only guides layout params, and
    // attaching happens below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_facebook_prominent_disclosure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFacebookProminentDisclosureBinding bind(@NonNull View rootView) {
    int id;
    // Required lookups run in field order and break out of this labeled block on the first null,
    // leaving id set to that view's id for the message after the block.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.cdl_status_bar_scrim;
      // No null check here, so an absent scrim does not stop binding.
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_fb_login_button;
      FBLoginButton llFbLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (llFbLoginButton == null) {
        break missingId;
      }

      id = R.id.prominent_disclosure_text;
      TextView prominentDisclosureText = ViewBindings.findChildViewById(rootView, id);
      if (prominentDisclosureText == null) {
        break missingId;
      }

      id = R.id.skipped_facebook_login;
      AppCompatButton skippedFacebookLogin = ViewBindings.findChildViewById(rootView, id);
      if (skippedFacebookLogin == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a ConstraintLayout.
      return new ActivityFacebookProminentDisclosureBinding((ConstraintLayout) rootView, barrier,
          cdlStatusBarScrim, llFbLoginButton, prominentDisclosureText, skippedFacebookLogin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
