/*
 * Binds the dialing_code_list layout, whose root serves both as the binding root and as
 * clMainLinearLayout. bind requires a search RelativeLayout and a ListView with the platform id
 * android.R.id.list, and throws naming the first one missing. The two bar scrims, the side scrims
 * and the toolbar are looked up without checks, so their fields hold null wherever the inflated
 * layout lacks them. Both inflate overloads end in bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class DialingCodeListBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  /**
   * Same object as rootView, because bind passes the root for both arguments.
   */
  @NonNull
  public final View clMainLinearLayout;

  @NonNull
  public final RelativeLayout cntlSearchRelativeLayout;

  /**
   * Found by the platform id android.R.id.list, not by an app id.
   */
  @NonNull
  public final ListView list;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @Nullable
  public final Toolbar toolbar;

  private DialingCodeListBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull View clMainLinearLayout,
      @NonNull RelativeLayout cntlSearchRelativeLayout, @NonNull ListView list,
      @Nullable View maLeftScrim, @Nullable View maRightScrim, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.clMainLinearLayout = clMainLinearLayout;
    this.cntlSearchRelativeLayout = cntlSearchRelativeLayout;
    this.list = list;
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
  public static DialingCodeListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialingCodeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the manual addView below runs only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialing_code_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialingCodeListBinding bind(@NonNull View rootView) {
    // id holds the last looked-up required view id, reported if that view is missing
    int id;
    missingId: {
      // Optional views are looked up without setting id, so a missing one never reaches the error
      // message and its field just stays null.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      id = R.id.cntl_searchRelativeLayout;
      RelativeLayout cntlSearchRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (cntlSearchRelativeLayout == null) {
        break missingId;
      }

      // The framework id is reported through getResourceName in the same way as the app ids.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      // rootView is passed twice, once as the root and once as clMainLinearLayout, with no cast,
      // so any View type is accepted as the root.
      return new DialingCodeListBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim, rootView,
          cntlSearchRelativeLayout, list, maLeftScrim, maRightScrim, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
