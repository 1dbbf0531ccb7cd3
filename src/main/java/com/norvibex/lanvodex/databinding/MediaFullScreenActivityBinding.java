/*
 * Binds media_full_screen_activity, whose root view is itself the ViewPager, so rootView and
 * mfsViewPager refer to one object and no child lookup happens.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.R;

public final class MediaFullScreenActivityBinding implements ViewBinding {
  @NonNull
  private final ViewPager rootView;

  @NonNull
  public final ViewPager mfsViewPager;

  private MediaFullScreenActivityBinding(@NonNull ViewPager rootView,
      @NonNull ViewPager mfsViewPager) {
    this.rootView = rootView;
    this.mfsViewPager = mfsViewPager;
  }

  @Override
  @NonNull
  public ViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaFullScreenActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaFullScreenActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.media_full_screen_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaFullScreenActivityBinding bind(@NonNull View rootView) {
    // A null root fails here with the message rootView; a non-null root that is not a ViewPager
    // throws ClassCastException at the casts below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Taken by casting the root, not by id lookup, so any code using mfsViewPager is working on
    // the view getRoot returns.
    ViewPager mfsViewPager = (ViewPager) rootView;

    return new MediaFullScreenActivityBinding((ViewPager) rootView, mfsViewPager);
  }
}
