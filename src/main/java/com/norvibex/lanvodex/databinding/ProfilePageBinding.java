/*
 * Binds the profile_page layout: inflate loads it, and bind collects ten child views, four of
 * which may be absent and six of which must exist. The four scrim views are looked up without a
 * null check and stored as they are, so their fields can be null and callers have to test them
 * before use. The required views are checked in order, and the first missing one ends bind with a
 * NullPointerException naming its resource.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.norvibex.lanvodex.R;

public final class ProfilePageBinding implements ViewBinding {
  /**
   * The root must be a RelativeLayout; bind casts to it after every required view is found.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This field is null when the inflated layout has no view with this id, and the same holds for
   * the next three scrim fields.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final AppBarLayout profileAppBar;

  @NonNull
  public final CoordinatorLayout profilePageLayout;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final FrameLayout timelineActionBarContainer;

  @NonNull
  public final NestedScrollView timelineEmptyLayout;

  @NonNull
  public final TextView timelineEmptyText;

  /**
   * Only bind calls this constructor, after all six required lookups have succeeded, so only the
   * four scrim arguments can be null.
   */
  private ProfilePageBinding(@NonNull RelativeLayout rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull AppBarLayout profileAppBar, @NonNull CoordinatorLayout profilePageLayout,
      @NonNull RecyclerView recycler, @NonNull FrameLayout timelineActionBarContainer,
      @NonNull NestedScrollView timelineEmptyLayout, @NonNull TextView timelineEmptyText) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.profileAppBar = profileAppBar;
    this.profilePageLayout = profilePageLayout;
    this.recycler = recycler;
    this.timelineActionBarContainer = timelineActionBarContainer;
    this.timelineEmptyLayout = timelineEmptyLayout;
    this.timelineEmptyText = timelineEmptyText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfilePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfilePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. addView below attaches the root when asked, and
    // bind runs on the root either way.
    View root = inflater.inflate(R.layout.profile_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfilePageBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing required view.
    int id;
    missingId: {
      // id is reassigned at each lookup, even for the optional views. Since none of these four
      // lookups breaks, the id reported on failure is always that of a required view.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id = R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id = R.id.cdl_status_bar_scrim);
      View maLeftScrim = ViewBindings.findChildViewById(rootView, id = R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, id = R.id.ma_right_scrim);
      // Required lookups begin here. For example, if profile_app_bar is absent, id already holds
      // R.id.profile_app_bar when the break runs, so the message names that view and the other
      // five are not searched.
      AppBarLayout profileAppBar = ViewBindings.findChildViewById(rootView, id = R.id.profile_app_bar);
      if (profileAppBar == null) {
        break missingId;
      }

      CoordinatorLayout profilePageLayout = ViewBindings.findChildViewById(rootView, id = R.id.profile_page_layout);
      if (profilePageLayout == null) {
        break missingId;
      }

      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id = R.id.recycler);
      if (recycler == null) {
        break missingId;
      }

      FrameLayout timelineActionBarContainer = ViewBindings.findChildViewById(rootView, id = R.id.timeline_action_bar_container);
      if (timelineActionBarContainer == null) {
        break missingId;
      }

      NestedScrollView timelineEmptyLayout = ViewBindings.findChildViewById(rootView, id = R.id.timeline_empty_layout);
      if (timelineEmptyLayout == null) {
        break missingId;
      }

      TextView timelineEmptyText = ViewBindings.findChildViewById(rootView, id = R.id.timeline_empty_text);
      if (timelineEmptyText == null) {
        break missingId;
      }

      // The RelativeLayout cast happens only after every lookup has passed. A root of another
      // ViewGroup type that holds all the views fails here with a ClassCastException instead of a
      // missing-view error.
      return new ProfilePageBinding((RelativeLayout) rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          maLeftScrim, maRightScrim, profileAppBar, profilePageLayout, recycler,
          timelineActionBarContainer, timelineEmptyLayout, timelineEmptyText);
    }
    // The message carries the resource name of whichever required id was stored when the break
    // ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
