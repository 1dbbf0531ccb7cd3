/*
 * Wraps the password_reset layout, holding four required child views, one optional view and the
 * RelativeLayout root, which also fills prRelativeLayout. bind looks children up by id in a fixed
 * order; a missing required one aborts with a NullPointerException naming its id, while the
 * optional one is kept as found, possibly null.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.login.NUXFormEditText;

public final class PasswordResetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the inflated layout has no view with this id; bind never rejects its absence.
   */
  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final TextView prBannerText;

  @NonNull
  public final NUXFormEditText prEmail;

  @NonNull
  public final RelativeLayout prRelativeLayout;

  @NonNull
  public final Button prResetButton;

  @NonNull
  public final ImageView prTitleBarIcon;

  private PasswordResetBinding(@NonNull RelativeLayout rootView, @Nullable View cdlStatusBarScrim,
      @NonNull TextView prBannerText, @NonNull NUXFormEditText prEmail,
      @NonNull RelativeLayout prRelativeLayout, @NonNull Button prResetButton,
      @NonNull ImageView prTitleBarIcon) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.prBannerText = prBannerText;
    this.prEmail = prEmail;
    this.prRelativeLayout = prRelativeLayout;
    this.prResetButton = prResetButton;
    this.prTitleBarIcon = prTitleBarIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasswordResetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasswordResetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.password_reset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordResetBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cdl_status_bar_scrim;
      // No null check follows, so a missing scrim does not fail the bind; id is overwritten next,
      // so it never reaches the error message.
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pr_banner_text;
      TextView prBannerText = ViewBindings.findChildViewById(rootView, id);
      if (prBannerText == null) {
        break missingId;
      }

      id = R.id.pr_email;
      // The lookup is generic, so the result is cast to NUXFormEditText by the assignment; a view
      // of another class under this id would throw ClassCastException.
      NUXFormEditText prEmail = ViewBindings.findChildViewById(rootView, id);
      if (prEmail == null) {
        break missingId;
      }

      // The root view fills this field directly; it is the same object getRoot() returns.
      RelativeLayout prRelativeLayout = (RelativeLayout) rootView;

      id = R.id.pr_reset_button;
      Button prResetButton = ViewBindings.findChildViewById(rootView, id);
      if (prResetButton == null) {
        break missingId;
      }

      // Last required lookup: if only the icon is missing, id equals R.id.pr_titleBarIcon at the
      // break and the message names it.
      id = R.id.pr_titleBarIcon;
      ImageView prTitleBarIcon = ViewBindings.findChildViewById(rootView, id);
      if (prTitleBarIcon == null) {
        break missingId;
      }

      // cdlStatusBarScrim is passed through unchanged, null included.
      return new PasswordResetBinding((RelativeLayout) rootView, cdlStatusBarScrim, prBannerText,
          prEmail, prRelativeLayout, prResetButton, prTitleBarIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
