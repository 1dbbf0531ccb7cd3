/*
 * Binds the whats_new layout: its RelativeLayout root, exposed both through getRoot and as
 * wdgtLytContainer, plus one ImageView found under it. Both inflate overloads end in bind, which
 * throws with the resource name if that ImageView is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WhatsNewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Always the same object as rootView, because bind assigns both from the one root.
   */
  @NonNull
  public final RelativeLayout wdgtLytContainer;

  @NonNull
  public final ImageView wnSingleFeature;

  private WhatsNewBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout wdgtLytContainer,
      @NonNull ImageView wnSingleFeature) {
    this.rootView = rootView;
    this.wdgtLytContainer = wdgtLytContainer;
    this.wnSingleFeature = wnSingleFeature;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WhatsNewBinding bind(@NonNull View rootView) {
    // This cast runs before any lookup, so a root of another type fails with ClassCastException
    // even when the child is present.
    RelativeLayout wdgtLytContainer = (RelativeLayout) rootView;

    // Breaking out of the block leaves id set to the first view that is missing.
    int id;
    missingId: {
      // The only child lookup. Its id is kept for the error message in case the view is missing.
      id = R.id.wn_single_feature;
      ImageView wnSingleFeature = ViewBindings.findChildViewById(rootView, id);
      if (wnSingleFeature == null) {
        break missingId;
      }

      return new WhatsNewBinding((RelativeLayout) rootView, wdgtLytContainer, wnSingleFeature);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
