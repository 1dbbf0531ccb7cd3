/*
 * Binds the picture_view layout, a RelativeLayout root that also fills pvRelativeLayout. bind
 * looks up four scrim views, an ImageView and a Toolbar, but only the ImageView is required; the
 * others keep whatever the lookup returned, null included. A missing ImageView is the only case
 * that reaches the throw at the end.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class PictureViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This and the other scrim fields are null whenever the inflated layout omits their ids.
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
  public final ImageView pvImageView;

  @NonNull
  public final RelativeLayout pvRelativeLayout;

  @Nullable
  public final Toolbar toolbar;

  private PictureViewBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @Nullable View maLeftScrim, @Nullable View maRightScrim, @NonNull ImageView pvImageView,
      @NonNull RelativeLayout pvRelativeLayout, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.pvImageView = pvImageView;
    this.pvRelativeLayout = pvRelativeLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PictureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PictureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and attached only on request; a true attachToParent with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.picture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PictureViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Optional lookups reassign id without a check, so id holds R.id.pv_imageView by the time a
      // break can happen; the error message always names that id.
      id = R.id.cdl_gesture_bar_scrim;
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_left_scrim;
      View maLeftScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_right_scrim;
      View maRightScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pv_imageView;
      ImageView pvImageView = ViewBindings.findChildViewById(rootView, id);
      if (pvImageView == null) {
        break missingId;
      }

      // The root cast happens after the required check, so a wrong root type throws
      // ClassCastException only when the ImageView was found.
      RelativeLayout pvRelativeLayout = (RelativeLayout) rootView;

      id = R.id.toolbar;
      // The toolbar comes last and is optional, so its absence yields a binding with toolbar null
      // rather than an error.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      return new PictureViewBinding((RelativeLayout) rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          maLeftScrim, maRightScrim, pvImageView, pvRelativeLayout, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
