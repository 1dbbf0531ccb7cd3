/*
 * Binds the login_landing layout into one object holding its buttons, password field, frame and
 * relative layouts, image view and text views. Both inflate paths end in bind, which looks up each
 * view in a fixed order inside a labeled block. The first missing required view breaks out, and
 * the code after the block turns the ID recorded at that point into a NullPointerException
 * message. Only the status-bar scrim may be absent, so every other field is non-null in a
 * constructed instance.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.login.NUXFormEditText;

public final class LoginLandingBinding implements ViewBinding {
    /**
     * It is typed as plain View because bind passes the root through without a cast, so any root
     * type is accepted here.
     */
    @NonNull
    private final View rootView;

    /**
     * May be null, because bind stores whatever the lookup returns without checking; callers must
     * test it before use.
     */
    @Nullable
    public final View cdlStatusBarScrim;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final Button llChangeServer;

    @NonNull
    public final Button llFbLoginButton;

    @NonNull
    public final FrameLayout llFbLoginButtonParent;

    @NonNull
    public final Button llForgotPassword;

    @NonNull
    public final Button llLoginButton;

    @NonNull
    public final NUXFormEditText llPassword;

    @NonNull
    public final Button llPhoneLoginButton;

    @NonNull
    public final RelativeLayout llRelativeLayout;

    @NonNull
    public final ImageView llSsoImageView;

    @NonNull
    public final RelativeLayout llSsoOptionButton;

    @NonNull
    public final TextView llSsoTextView;

    @NonNull
    public final TextView loginSeparator;

    private LoginLandingBinding(@NonNull View rootView, @Nullable View cdlStatusBarScrim,
                               @NonNull FrameLayout fragmentContainer, @NonNull Button llChangeServer,
                               @NonNull Button llFbLoginButton, @NonNull FrameLayout llFbLoginButtonParent,
                               @NonNull Button llForgotPassword, @NonNull Button llLoginButton,
                               @NonNull NUXFormEditText llPassword, @NonNull Button llPhoneLoginButton,
                               @NonNull RelativeLayout llRelativeLayout, @NonNull ImageView llSsoImageView,
                               @NonNull RelativeLayout llSsoOptionButton, @NonNull TextView llSsoTextView,
                               @NonNull TextView loginSeparator) {
        this.rootView = rootView;
        this.cdlStatusBarScrim = cdlStatusBarScrim;
        this.fragmentContainer = fragmentContainer;
        this.llChangeServer = llChangeServer;
        this.llFbLoginButton = llFbLoginButton;
        this.llFbLoginButtonParent = llFbLoginButtonParent;
        this.llForgotPassword = llForgotPassword;
        this.llLoginButton = llLoginButton;
        this.llPassword = llPassword;
        this.llPhoneLoginButton = llPhoneLoginButton;
        this.llRelativeLayout = llRelativeLayout;
        this.llSsoImageView = llSsoImageView;
        this.llSsoOptionButton = llSsoOptionButton;
        this.llSsoTextView = llSsoTextView;
        this.loginSeparator = loginSeparator;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no parent-derived layout parameters and is
     * returned unattached.
     */
    @NonNull
    public static LoginLandingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginLandingBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout parameters during inflation, but attaching waits for addView,
        // so with attachToParent true the parent must be non-null.
        View root = inflater.inflate(R.layout.login_landing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginLandingBinding bind(@NonNull View rootView) {
        // Tracks the last looked-up ID so a missing view can be reported by name
        int id;
        // Each break jumps past the return to the throw below, with id still holding the ID of the
        // view that was not found. Reaching the return means every required lookup succeeded.
        missingId: {
            // The scrim is looked up before id is first set and is never checked, so a missing
            // scrim neither breaks out nor needs its ID recorded.
            View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
            // id is assigned before each lookup, so its value at a break always names the view
            // that just failed.
            id = R.id.fragment_container;
            FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, R.id.fragment_container);
            if (fragmentContainer == null) {
                break missingId;
            }

            id = R.id.ll_change_server;
            Button llChangeServer = ViewBindings.findChildViewById(rootView, R.id.ll_change_server);
            if (llChangeServer == null) {
                break missingId;
            }

            id = R.id.ll_fb_login_button;
            Button llFbLoginButton = ViewBindings.findChildViewById(rootView, R.id.ll_fb_login_button);
            if (llFbLoginButton == null) {
                break missingId;
            }

            id = R.id.ll_fb_login_button_parent;
            FrameLayout llFbLoginButtonParent = ViewBindings.findChildViewById(rootView,
                    R.id.ll_fb_login_button_parent);
            if (llFbLoginButtonParent == null) {
                break missingId;
            }

            id = R.id.ll_forgot_password;
            Button llForgotPassword = ViewBindings.findChildViewById(rootView, R.id.ll_forgot_password);
            if (llForgotPassword == null) {
                break missingId;
            }

            id = R.id.ll_login_button;
            Button llLoginButton = ViewBindings.findChildViewById(rootView, R.id.ll_login_button);
            if (llLoginButton == null) {
                break missingId;
            }

            // Example: if every view before this one is present but ll_password is not, id holds
            // R.id.ll_password at the break and the exception names that ID; the later views are
            // never looked up.
            id = R.id.ll_password;
            NUXFormEditText llPassword = ViewBindings.findChildViewById(rootView, R.id.ll_password);
            if (llPassword == null) {
                break missingId;
            }

            id = R.id.ll_phone_login_button;
            Button llPhoneLoginButton = ViewBindings.findChildViewById(rootView, R.id.ll_phone_login_button);
            if (llPhoneLoginButton == null) {
                break missingId;
            }

            id = R.id.ll_relativeLayout;
            RelativeLayout llRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.ll_relativeLayout);
            if (llRelativeLayout == null) {
                break missingId;
            }

            id = R.id.ll_sso_imageView;
            ImageView llSsoImageView = ViewBindings.findChildViewById(rootView, R.id.ll_sso_imageView);
            if (llSsoImageView == null) {
                break missingId;
            }

            id = R.id.ll_sso_option_button;
            RelativeLayout llSsoOptionButton = ViewBindings.findChildViewById(rootView, R.id.ll_sso_option_button);
            if (llSsoOptionButton == null) {
                break missingId;
            }

            id = R.id.ll_sso_textView;
            TextView llSsoTextView = ViewBindings.findChildViewById(rootView, R.id.ll_sso_textView);
            if (llSsoTextView == null) {
                break missingId;
            }

            id = R.id.login_separator;
            TextView loginSeparator = ViewBindings.findChildViewById(rootView, R.id.login_separator);
            if (loginSeparator == null) {
                break missingId;
            }

            // The root is stored as given; the scrim argument may be null, while every other
            // argument has passed its null check.
            return new LoginLandingBinding(rootView, cdlStatusBarScrim, fragmentContainer, llChangeServer,
                    llFbLoginButton, llFbLoginButtonParent, llForgotPassword, llLoginButton, llPassword,
                    llPhoneLoginButton, llRelativeLayout, llSsoImageView, llSsoOptionButton, llSsoTextView,
                    loginSeparator);
        }
        // getResourceName returns the full package:type/entry form, so the message shows the
        // resource name rather than the numeric ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
