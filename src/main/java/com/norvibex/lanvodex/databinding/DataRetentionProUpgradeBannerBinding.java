/*
 * Binds the data_retention_pro_upgrade_banner layout: a RelativeLayout root with a banner text, an
 * upgrade Button and a close ImageView. Both inflate overloads inflate without attaching,
 * optionally add the result to the parent, and then call bind. bind checks the three ids in a
 * fixed order and stops at the first one that is absent, throwing a NullPointerException that
 * carries that id's resource name. Only when all three resolve does it build the immutable
 * binding.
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

public final class DataRetentionProUpgradeBannerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView convDataretBannerText;

  @NonNull
  public final Button convDataretBannerUpgradeButton;

  @NonNull
  public final ImageView convDataretCloseButton;

  private DataRetentionProUpgradeBannerBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView convDataretBannerText,
      @NonNull Button convDataretBannerUpgradeButton, @NonNull ImageView convDataretCloseButton) {
    this.rootView = rootView;
    this.convDataretBannerText = convDataretBannerText;
    this.convDataretBannerUpgradeButton = convDataretBannerUpgradeButton;
    this.convDataretCloseButton = convDataretCloseButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DataRetentionProUpgradeBannerBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DataRetentionProUpgradeBannerBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the inflated root itself. The manual
    // addView below handles attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.data_retention_pro_upgrade_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataRetentionProUpgradeBannerBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id pointing at the lookup that failed. For example, if the text and the
    // upgrade button exist but conv_dataret_closeButton does not, id equals
    // R.id.conv_dataret_closeButton when the error message is built.
    missingId: {
      id = R.id.conv_dataret_banner_text;
      TextView convDataretBannerText = ViewBindings.findChildViewById(rootView, id);
      if (convDataretBannerText == null) {
        break missingId;
      }

      id = R.id.conv_dataret_banner_upgrade_button;
      Button convDataretBannerUpgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (convDataretBannerUpgradeButton == null) {
        break missingId;
      }

      id = R.id.conv_dataret_closeButton;
      ImageView convDataretCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (convDataretCloseButton == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if rootView is not a RelativeLayout.
      return new DataRetentionProUpgradeBannerBinding((RelativeLayout) rootView,
          convDataretBannerText, convDataretBannerUpgradeButton, convDataretCloseButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
