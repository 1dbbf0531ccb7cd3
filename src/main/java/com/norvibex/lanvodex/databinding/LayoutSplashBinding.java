/*
 * Gives typed access to the layout_splash views: a RelativeLayout root, a logo image and a
 * progress bar. Both inflate overloads load layout_splash without attaching, add it to the parent
 * only when asked, and pass the root to bind. bind checks that each required child is present
 * before it builds the object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class LayoutSplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The root itself, exposed under this field as well as through getRoot.
   */
  @NonNull
  public final RelativeLayout rootId;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final ProgressBar splashProgress;

  private LayoutSplashBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout rootId,
      @NonNull ImageView splashLogo, @NonNull ProgressBar splashProgress) {
    this.rootView = rootView;
    this.rootId = rootId;
    this.splashLogo = splashLogo;
    this.splashProgress = splashProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSplashBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes first and needs no id, so id is still unassigned here; a wrong root type
      // throws ClassCastException before any lookup.
      RelativeLayout rootId1 = (RelativeLayout) rootView;

      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.splash_progress;
      ProgressBar splashProgress = ViewBindings.findChildViewById(rootView, id);
      if (splashProgress == null) {
        break missingId;
      }

      return new LayoutSplashBinding((RelativeLayout) rootView, rootId1, splashLogo,
          splashProgress);
    }
    // Reached only by a break, and every break follows an id assignment, so id here is splash_logo
    // or splash_progress, turned into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
