/*
 * Binds the views of the setting_linked_devices layout so callers can use typed fields instead of
 * repeated ID lookups. Either inflate overload builds the view tree and then calls bind, and bind
 * finds each child by ID before handing the results to the private constructor. Views whose
 * absence is tolerated are stored as null, while a missing required view stops binding with an
 * exception naming its resource. One included sub-layout is wrapped in its own
 * LinkedDevicesDeviceEntryBinding rather than exposed as a plain view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingLinkedDevicesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final TextView currentDeviceHeading;

  @NonNull
  public final TextView currentDeviceLastSeen;

  @NonNull
  public final RelativeLayout currentDeviceLayout;

  @NonNull
  public final TextView deviceCodeErrorMsg;

  /**
   * Holds a nested binding built from the included view, not the view itself; reach its children
   * through this object.
   */
  @NonNull
  public final LinkedDevicesDeviceEntryBinding linkedDevicesDeviceEntry;

  @NonNull
  public final TextView linkedDevicesNotListedMsg;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final TextView otherDeviceHeading;

  @NonNull
  public final TextView otherDeviceLastSeen;

  @NonNull
  public final RelativeLayout otherDeviceLayout;

  @NonNull
  public final FrameLayout otherDevicesFragment;

  @NonNull
  public final ProgressBar spinnerDeviceCode;

  @NonNull
  public final RelativeLayout stHeadingLayout2;

  @NonNull
  public final LinearLayout stLinearLayout;

  @NonNull
  public final TextView subHeading;

  @NonNull
  public final LinearLayout subHeadingLayout;

  @NonNull
  public final TextView subHeadingMsg;

  /**
   * Also fetched without a null check, so code using it must handle a layout that has no toolbar.
   */
  @Nullable
  public final Toolbar toolbar;

  private SettingLinkedDevicesBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull TextView currentDeviceHeading,
      @NonNull TextView currentDeviceLastSeen, @NonNull RelativeLayout currentDeviceLayout,
      @NonNull TextView deviceCodeErrorMsg,
      @NonNull LinkedDevicesDeviceEntryBinding linkedDevicesDeviceEntry,
      @NonNull TextView linkedDevicesNotListedMsg, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @NonNull TextView otherDeviceHeading,
      @NonNull TextView otherDeviceLastSeen, @NonNull RelativeLayout otherDeviceLayout,
      @NonNull FrameLayout otherDevicesFragment, @NonNull ProgressBar spinnerDeviceCode,
      @NonNull RelativeLayout stHeadingLayout2, @NonNull LinearLayout stLinearLayout,
      @NonNull TextView subHeading, @NonNull LinearLayout subHeadingLayout,
      @NonNull TextView subHeadingMsg, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.currentDeviceHeading = currentDeviceHeading;
    this.currentDeviceLastSeen = currentDeviceLastSeen;
    this.currentDeviceLayout = currentDeviceLayout;
    this.deviceCodeErrorMsg = deviceCodeErrorMsg;
    this.linkedDevicesDeviceEntry = linkedDevicesDeviceEntry;
    this.linkedDevicesNotListedMsg = linkedDevicesNotListedMsg;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.otherDeviceHeading = otherDeviceHeading;
    this.otherDeviceLastSeen = otherDeviceLastSeen;
    this.otherDeviceLayout = otherDeviceLayout;
    this.otherDevicesFragment = otherDevicesFragment;
    this.spinnerDeviceCode = spinnerDeviceCode;
    this.stHeadingLayout2 = stHeadingLayout2;
    this.stLinearLayout = stLinearLayout;
    this.subHeading = subHeading;
    this.subHeadingLayout = subHeadingLayout;
    this.subHeadingMsg = subHeadingMsg;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the view that was passed to bind, which after inflate is the inflated layout root,
    // not the parent it may have been added to.
    return rootView;
  }

  @NonNull
  public static SettingLinkedDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root's layout params are not resolved against any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingLinkedDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so the returned view is the layout root itself;
    // attaching inside inflate would return the parent instead, and bind would then search the
    // wrong tree.
    View root = inflater.inflate(R.layout.setting_linked_devices, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, but the lookups only search the subtree under root, so
    // attaching does not change what is found.
    return bind(root);
  }

  @NonNull
  public static SettingLinkedDevicesBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to report its resource ID.
    int id;
    // The labeled block lets each failed required lookup jump straight to the error path with id
    // still holding the ID that failed.
    missingId: {
      // These optional lookups do not assign id, because a null result here never reaches the
      // error path.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      // id is set before each required lookup; for example, if sub_heading is absent, id is left
      // as R.id.sub_heading when the break happens.
      id = R.id.current_device_heading;
      TextView currentDeviceHeading = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceHeading == null) {
        break missingId;
      }

      id = R.id.current_device_last_seen;
      TextView currentDeviceLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceLastSeen == null) {
        break missingId;
      }

      id = R.id.current_device_layout;
      RelativeLayout currentDeviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceLayout == null) {
        break missingId;
      }

      id = R.id.device_code_error_msg;
      TextView deviceCodeErrorMsg = ViewBindings.findChildViewById(rootView, id);
      if (deviceCodeErrorMsg == null) {
        break missingId;
      }

      id = R.id.linked_devices_device_entry;
      // The included layout's root is found first as a plain View, so its presence is checked
      // before it is wrapped.
      View linkedDevicesDeviceEntry = ViewBindings.findChildViewById(rootView, id);
      if (linkedDevicesDeviceEntry == null) {
        break missingId;
      }
      // The nested bind runs its own required-view checks, so a child missing inside the included
      // layout throws from there rather than from this method.
      LinkedDevicesDeviceEntryBinding binding_linkedDevicesDeviceEntry = LinkedDevicesDeviceEntryBinding.bind(linkedDevicesDeviceEntry);

      id = R.id.linked_devices_not_listed_msg;
      TextView linkedDevicesNotListedMsg = ViewBindings.findChildViewById(rootView, id);
      if (linkedDevicesNotListedMsg == null) {
        break missingId;
      }

      // Like the scrims above, these side views are optional and may be null in the finished
      // binding.
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      id = R.id.other_device_heading;
      TextView otherDeviceHeading = ViewBindings.findChildViewById(rootView, id);
      if (otherDeviceHeading == null) {
        break missingId;
      }

      id = R.id.other_device_last_seen;
      TextView otherDeviceLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (otherDeviceLastSeen == null) {
        break missingId;
      }

      id = R.id.other_device_layout;
      RelativeLayout otherDeviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (otherDeviceLayout == null) {
        break missingId;
      }

      id = R.id.other_devices_fragment;
      FrameLayout otherDevicesFragment = ViewBindings.findChildViewById(rootView, id);
      if (otherDevicesFragment == null) {
        break missingId;
      }

      id = R.id.spinner_device_code;
      ProgressBar spinnerDeviceCode = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDeviceCode == null) {
        break missingId;
      }

      id = R.id.st_headingLayout_2;
      RelativeLayout stHeadingLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (stHeadingLayout2 == null) {
        break missingId;
      }

      id = R.id.st_linearLayout;
      LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (stLinearLayout == null) {
        break missingId;
      }

      id = R.id.sub_heading;
      TextView subHeading = ViewBindings.findChildViewById(rootView, id);
      if (subHeading == null) {
        break missingId;
      }

      id = R.id.sub_heading_layout;
      LinearLayout subHeadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (subHeadingLayout == null) {
        break missingId;
      }

      id = R.id.sub_heading_msg;
      TextView subHeadingMsg = ViewBindings.findChildViewById(rootView, id);
      if (subHeadingMsg == null) {
        break missingId;
      }

      // The toolbar is the last lookup and is optional, so reaching this point means every
      // required view was found.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // The arguments follow the constructor's parameter order, and several neighbors share a
      // type, so swapping two of them would compile but bind the wrong views.
      return new SettingLinkedDevicesBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          currentDeviceHeading, currentDeviceLastSeen, currentDeviceLayout, deviceCodeErrorMsg,
          binding_linkedDevicesDeviceEntry, linkedDevicesNotListedMsg, maLeftScrim, maRightScrim,
          otherDeviceHeading, otherDeviceLastSeen, otherDeviceLayout, otherDevicesFragment,
          spinnerDeviceCode, stHeadingLayout2, stLinearLayout, subHeading, subHeadingLayout,
          subHeadingMsg, toolbar);
    }
    // Turns the numeric ID into its full resource name, such as a package:id/sub_heading form, so
    // the message names the view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching binding failures must catch that type;
    // nothing is returned on this path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
