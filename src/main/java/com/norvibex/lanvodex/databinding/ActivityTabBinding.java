/*
 * Gives typed access to the views of the activity_tab layout, using the same inflate-then-bind
 * path as the other view bindings. Required views are the content frame, pager, tab layout and
 * toolbar; bind throws a NullPointerException naming the first one missing. The four scrim views
 * are optional and are stored as null when absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvibex.lanvodex.R;

public final class ActivityTabBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Optional, like the other scrim fields: bind stores null instead of failing, so callers must
   * check before use.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final FrameLayout content;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so only bind creates instances, after checking each required view.
   */
  private ActivityTabBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull FrameLayout content, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @NonNull ViewPager pager, @NonNull TabLayout tabLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.content = content;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.pager = pager;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, leaving the caller to add the root to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the new root, not the parent, and the
    // addView below does the attaching. attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each required lookup records its ID before testing it, so a break leaves id naming the view
    // that was not found.
    missingId: {
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      // This is the platform ID rather than an app resource, so the view bound here is the
      // FrameLayout in this layout that carries android.R.id.content.
      id = android.R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // Required here, unlike in ActivityPreferencesBinding, so the toolbar field on this screen
      // is never null.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityTabBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim, content,
          maLeftScrim, maRightScrim, pager, tabLayout, toolbar);
    }
    // Lookups run in a fixed order, so the message names only the first required view that is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
