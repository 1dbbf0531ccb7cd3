/*
 * Binds layout_splash_v2, a FrameLayout root with one wordmark image, and exposes the root both as
 * splashV2Root and through getRoot. inflate never lets the inflater attach the view: it adds the
 * root to the parent itself when attachToParent is true, then calls bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class LayoutSplashV2Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout splashV2Root;

  @NonNull
  public final ImageView splashV2Wordmark;

  private LayoutSplashV2Binding(@NonNull FrameLayout rootView, @NonNull FrameLayout splashV2Root,
      @NonNull ImageView splashV2Wordmark) {
    this.rootView = rootView;
    this.splashV2Root = splashV2Root;
    this.splashV2Wordmark = splashV2Wordmark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSplashV2Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root that the caller must place in a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSplashV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_splash_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSplashV2Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A root that is not a FrameLayout fails here with ClassCastException, before the wordmark
      // lookup.
      FrameLayout splashV2Root = (FrameLayout) rootView;

      id = R.id.splash_v2_wordmark;
      ImageView splashV2Wordmark = ViewBindings.findChildViewById(rootView, id);
      if (splashV2Wordmark == null) {
        break missingId;
      }

      return new LayoutSplashV2Binding((FrameLayout) rootView, splashV2Root, splashV2Wordmark);
    }
    // The only path here is a null wordmark lookup, so the message always names
    // splash_v2_wordmark.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
