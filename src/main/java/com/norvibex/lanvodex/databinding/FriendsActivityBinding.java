/*
 * Binds the friends_activity layout. friends_container, friends_loading and friends_recycler are
 * required, while the four scrim views and the toolbar are looked up without checks. bind fails
 * only when a required view is absent. The five optional fields keep whatever the lookup returned,
 * so callers must null-check them before use.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FriendsActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the inflated tree has no cdl_gesture_bar_scrim view; its absence never makes bind
   * fail.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RelativeLayout friendsContainer;

  @NonNull
  public final ProgressBar friendsLoading;

  @NonNull
  public final RecyclerView friendsRecycler;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  /**
   * Typed as the AndroidX AppCompat Toolbar. It may be null, and a view with this id of another
   * class fails in bind with a ClassCastException.
   */
  @Nullable
  public final Toolbar toolbar;

  private FriendsActivityBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull RelativeLayout friendsContainer, @NonNull ProgressBar friendsLoading,
      @NonNull RecyclerView friendsRecycler, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.friendsContainer = friendsContainer;
    this.friendsLoading = friendsLoading;
    this.friendsRecycler = friendsRecycler;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only, so bind receives the activity root rather than the
    // parent.
    View root = inflater.inflate(R.layout.friends_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendsActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      // Optional lookups do not assign id, so their views can never be named in the missing-view
      // error, even though they run before the required checks.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      id = R.id.friends_container;
      RelativeLayout friendsContainer = ViewBindings.findChildViewById(rootView, id);
      if (friendsContainer == null) {
        break missingId;
      }

      id = R.id.friends_loading;
      ProgressBar friendsLoading = ViewBindings.findChildViewById(rootView, id);
      if (friendsLoading == null) {
        break missingId;
      }

      id = R.id.friends_recycler;
      RecyclerView friendsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (friendsRecycler == null) {
        break missingId;
      }

      // These results are used only if all three required lookups above have already succeeded.
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // The cast requires the layout's root to be a RelativeLayout; the optional arguments may be
      // null.
      return new FriendsActivityBinding((RelativeLayout) rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, friendsContainer, friendsLoading, friendsRecycler, maLeftScrim,
          maRightScrim, toolbar);
    }
    // id is set only by the three required lookups, so the message always names friends_container,
    // friends_loading or friends_recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
