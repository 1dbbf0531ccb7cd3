/*
 * Binds the giphy_image_picker layout: a RelativeLayout root with a toolbar, a title TextView and
 * a grid RecyclerView, plus four scrim views that are looked up but may be absent. inflate builds
 * the tree and hands it to bind. bind stores each scrim as whatever the lookup returns and stops
 * at the first missing required view, reporting its resource name in a NullPointerException.
 * Callers must null-check the four scrim fields before use. The other fields are non-null once an
 * instance exists, and rootIdV2 is the root itself.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class GiphyImagePickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * May be null when no view with this id exists under the root; the same holds for the other
   * three scrim fields.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RecyclerView gridRecyclerView;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final RelativeLayout rootIdV2;

  @NonNull
  public final TextView title;

  @NonNull
  public final Toolbar toolbar;

  private GiphyImagePickerBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull RecyclerView gridRecyclerView, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @NonNull RelativeLayout rootIdV2, @NonNull TextView title,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.gridRecyclerView = gridRecyclerView;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.rootIdV2 = rootIdV2;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GiphyImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GiphyImagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; with attachToParent true it must be non-null, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.giphy_image_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GiphyImagePickerBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that was not found;
    // the scrim views are optional and may be null.
    int id;
    missingId: {
      // There is no id assignment or null check here, so an absent scrim leaves the local null and
      // does not change which id an error would report.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      id = R.id.grid_recycler_view;
      RecyclerView gridRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (gridRecyclerView == null) {
        break missingId;
      }

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

      // The root itself serves as rootIdV2, so no lookup can fail for it. A root that is not a
      // RelativeLayout throws ClassCastException here, before the title and toolbar checks run.
      RelativeLayout rootIdV2 = (RelativeLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new GiphyImagePickerBinding((RelativeLayout) rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, gridRecyclerView, maLeftScrim, maRightScrim, rootIdV2, title, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
