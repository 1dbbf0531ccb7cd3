/*
 * Binds the linked_devices_other_devices layout: a LinearLayout root holding a logout text view
 * and a RecyclerView, with the root also exposed as linkedDevicesOtherDevicesLinearParent. Either
 * inflate overload loads the layout detached, optionally adds it to the parent, and calls bind.
 * bind checks for the logout text and then the RecyclerView, and throws an exception naming the
 * first one that is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class LinkedDevicesOtherDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView linkedDevicesOtherDevicesDeviceLogout;

  @NonNull
  public final LinearLayout linkedDevicesOtherDevicesLinearParent;

  /**
   * Only the view reference is held; this class sets no adapter or layout manager on it, so the
   * caller must supply them.
   */
  @NonNull
  public final RecyclerView linkedDevicesOtherDevicesRecyclerView;

  private LinkedDevicesOtherDevicesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView linkedDevicesOtherDevicesDeviceLogout,
      @NonNull LinearLayout linkedDevicesOtherDevicesLinearParent,
      @NonNull RecyclerView linkedDevicesOtherDevicesRecyclerView) {
    this.rootView = rootView;
    this.linkedDevicesOtherDevicesDeviceLogout = linkedDevicesOtherDevicesDeviceLogout;
    this.linkedDevicesOtherDevicesLinearParent = linkedDevicesOtherDevicesLinearParent;
    this.linkedDevicesOtherDevicesRecyclerView = linkedDevicesOtherDevicesRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkedDevicesOtherDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a root that is attached to no hierarchy and has no
    // parent-generated layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkedDevicesOtherDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.linked_devices_other_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkedDevicesOtherDevicesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.linked_devices_other_devices_device_logout;
      TextView linkedDevicesOtherDevicesDeviceLogout = ViewBindings.findChildViewById(rootView, id);
      if (linkedDevicesOtherDevicesDeviceLogout == null) {
        break missingId;
      }

      // The root itself fills this field; the cast runs after the logout lookup, so a
      // non-LinearLayout root that has a logout child throws ClassCastException here.
      LinearLayout linkedDevicesOtherDevicesLinearParent = (LinearLayout) rootView;

      id = R.id.linked_devices_other_devices_recyclerView;
      RecyclerView linkedDevicesOtherDevicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (linkedDevicesOtherDevicesRecyclerView == null) {
        break missingId;
      }

      return new LinkedDevicesOtherDevicesBinding((LinearLayout) rootView,
          linkedDevicesOtherDevicesDeviceLogout, linkedDevicesOtherDevicesLinearParent,
          linkedDevicesOtherDevicesRecyclerView);
    }
    // A break from either lookup leaves id set to that lookup's resource, for example
    // linked_devices_other_devices_recyclerView when only the list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
