/*
 * Gives typed access to the add_member_list screen, a RelativeLayout holding a label, a search
 * input and divider, a RecyclerView, a main LinearLayout and an included connectivity view. The
 * connectivity view gets its own nested binding. bind walks the views in a fixed order, stops at
 * the first required one that is missing and throws with that view's resource name. The four scrim
 * views and the toolbar are optional and stay null when absent. Both inflate overloads end in
 * bind, so the nested connectivity binding is created together with this one.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class AddMemberListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView amlAddLabel;

  /**
   * Holds a binding rather than a view; ConnectivityViewBinding.bind builds it from the view found
   * under aml_connectivity_ref, and that view's children are reached through the binding's own
   * fields.
   */
  @NonNull
  public final ConnectivityViewBinding amlConnectivityRef;

  @NonNull
  public final LinearLayout amlMainLinearLayout;

  @NonNull
  public final EditText amlSearchInput;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RecyclerView list;

  /**
   * Like the two bar scrims and the toolbar, these side scrims are null when the layout lacks
   * them.
   */
  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final View searchDivider;

  @Nullable
  public final Toolbar toolbar;

  private AddMemberListBinding(@NonNull RelativeLayout rootView, @NonNull TextView amlAddLabel,
      @NonNull ConnectivityViewBinding amlConnectivityRef,
      @NonNull LinearLayout amlMainLinearLayout, @NonNull EditText amlSearchInput,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull RecyclerView list, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull View searchDivider, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.amlAddLabel = amlAddLabel;
    this.amlConnectivityRef = amlConnectivityRef;
    this.amlMainLinearLayout = amlMainLinearLayout;
    this.amlSearchInput = amlSearchInput;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.list = list;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.searchDivider = searchDivider;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddMemberListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddMemberListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding the root afterwards keeps the returned root as the inflated
    // layout. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.add_member_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddMemberListBinding bind(@NonNull View rootView) {
    // Required views break out to the error below; optional ones may stay null.
    int id;
    missingId: {
      id = R.id.aml_add_label;
      TextView amlAddLabel = ViewBindings.findChildViewById(rootView, id);
      if (amlAddLabel == null) {
        break missingId;
      }

      id = R.id.aml_connectivity_ref;
      View amlConnectivityRef = ViewBindings.findChildViewById(rootView, id);
      if (amlConnectivityRef == null) {
        break missingId;
      }
      // Runs only after the included view is known to exist. An exception thrown inside this
      // nested bind propagates out of this method directly and does not reach the missingId error
      // below.
      ConnectivityViewBinding binding_amlConnectivityRef = ConnectivityViewBinding.bind(amlConnectivityRef);

      id = R.id.aml_mainLinearLayout;
      LinearLayout amlMainLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (amlMainLinearLayout == null) {
        break missingId;
      }

      id = R.id.aml_search_input;
      EditText amlSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (amlSearchInput == null) {
        break missingId;
      }

      // Optional lookups pass their id directly and leave id unchanged, so they can never be the
      // view named in the error.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      // This is the platform id android.R.id.list rather than an app id, so the layout must
      // declare the RecyclerView as @android:id/list.
      id = android.R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

      id = R.id.search_divider;
      View searchDivider = ViewBindings.findChildViewById(rootView, id);
      if (searchDivider == null) {
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // The cast requires the bound view to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new AddMemberListBinding((RelativeLayout) rootView, amlAddLabel,
          binding_amlConnectivityRef, amlMainLinearLayout, amlSearchInput, cdlGestureBarScrim,
          cdlStatusBarScrim, list, maLeftScrim, maRightScrim, searchDivider, toolbar);
    }
    // id still holds the first required id whose lookup failed; getResourceName expands it to
    // package:type/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
