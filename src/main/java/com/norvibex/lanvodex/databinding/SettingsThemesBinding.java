/*
 * Binds the settings_themes layout. inflate optionally attaches the root and passes it to bind,
 * which requires only gridview. The scrim views and toolbar are looked up but may be null, and a
 * missing gridview raises a NullPointerException naming its id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingsThemesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  /**
   * The only required view. Once construction succeeds, it is guaranteed non-null.
   */
  @NonNull
  public final GridView gridview;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @Nullable
  public final Toolbar toolbar;

  private SettingsThemesBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull GridView gridview, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.gridview = gridview;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsThemesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null or addView throws. parent is otherwise used
   * only to produce LayoutParams for the root.
   */
  @NonNull
  public static SettingsThemesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_themes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order does not matter here: the optional lookups never break, so only a missing
   * gridview reaches the throw.
   */
  @NonNull
  public static SettingsThemesBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id and is reported below.
    int id;
    missingId: {
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      // id is assigned only for this lookup, since it is the one view whose absence breaks out of
      // the block and gets reported.
      id = R.id.gridview;
      GridView gridview = ViewBindings.findChildViewById(rootView, R.id.gridview);
      if (gridview == null) {
        break missingId;
      }

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      // Unchecked like the scrim views, so a hierarchy without a toolbar still binds, with a null
      // toolbar field.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      return new SettingsThemesBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim, gridview,
          maLeftScrim, maRightScrim, toolbar);
    }
    // The name comes out in package:type/entry form, ending in id/gridview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
