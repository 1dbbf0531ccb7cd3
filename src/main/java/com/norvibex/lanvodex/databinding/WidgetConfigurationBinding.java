/*
 * Binds the widget_configuration layout: a RelativeLayout root whose FrameLayout wdgtLytContainer
 * is mandatory, plus four scrim views and a Toolbar held as nullable fields. inflate builds the
 * layout and passes its root to bind. bind collects the optional views without checks and fails
 * only when the container is absent. Code reading the scrim or toolbar fields must test them for
 * null first.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WidgetConfigurationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the layout in use has no view with this ID; the same holds for the other three
   * scrims and for toolbar.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @Nullable
  public final Toolbar toolbar;

  /**
   * Never null, since bind throws before construction when it is absent.
   */
  @NonNull
  public final FrameLayout wdgtLytContainer;

  private WidgetConfigurationBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @Nullable View maLeftScrim, @Nullable View maRightScrim, @Nullable Toolbar toolbar,
      @NonNull FrameLayout wdgtLytContainer) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.toolbar = toolbar;
    this.wdgtLytContainer = wdgtLytContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout root itself rather than the parent, so bind
    // receives the view it casts.
    View root = inflater.inflate(R.layout.widget_configuration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetConfigurationBinding bind(@NonNull View rootView) {
    // Only the container is required; the scrims and toolbar may be absent in some layouts.
    View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

    View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

    View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

    View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

    // findChildViewById is generic, so the result is assigned to Toolbar with an implicit cast; a
    // view with this ID but another type throws ClassCastException here.
    Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

    int id = R.id.wdgt_lyt_container;
    FrameLayout wdgtLytContainer = ViewBindings.findChildViewById(rootView, id);
    if (wdgtLytContainer == null) {
      // With only one required view, the check is inline instead of using a labeled block; the
      // message carries the full resource name of wdgt_lyt_container.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a RelativeLayout for this cast to succeed; the five optional references
    // pass through exactly as found, possibly null.
    return new WidgetConfigurationBinding((RelativeLayout) rootView, cdlGestureBarScrim,
        cdlStatusBarScrim, maLeftScrim, maRightScrim, toolbar, wdgtLytContainer);
  }
}
