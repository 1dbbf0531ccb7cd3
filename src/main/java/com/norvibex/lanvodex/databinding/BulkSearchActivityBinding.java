/*
 * Binds the bulk search activity layout, in which only the fragment container is required. bind
 * fills four scrim views and a toolbar when they exist and leaves them null otherwise, so those
 * fields are @Nullable and must be checked before use. The RelativeLayout root and the views that
 * were found are kept in a holder whose fields never change. bind returns that holder, and the
 * inflate overloads call bind on a freshly inflated R.layout.bulk_search_activity.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BulkSearchActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final FragmentContainerView searchFragment;

  @Nullable
  public final Toolbar toolbar;

  private BulkSearchActivityBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull FragmentContainerView searchFragment, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.searchFragment = searchFragment;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BulkSearchActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is off here so bind receives the layout root. Attaching afterwards by hand needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.bulk_search_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchActivityBinding bind(@NonNull View rootView) {
    // Only the search fragment is required; the other views are optional.
    int id;
    missingId: {
      // Optional lookups pass their id directly and never set id, so the only id the error below
      // can report is search_fragment.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      id = R.id.search_fragment;
      FragmentContainerView searchFragment = ViewBindings.findChildViewById(rootView, id);
      if (searchFragment == null) {
        break missingId;
      }

      // The toolbar is looked up only after the fragment container is found, so a missing
      // container ends bind before this line.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // The cast assumes the layout root is a RelativeLayout; optional views that were not found
      // pass through as null.
      return new BulkSearchActivityBinding((RelativeLayout) rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, maLeftScrim, maRightScrim, searchFragment, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
