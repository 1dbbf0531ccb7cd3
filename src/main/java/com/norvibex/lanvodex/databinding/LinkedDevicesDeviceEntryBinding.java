/*
 * Binds the linked_devices_device_entry layout, a RelativeLayout root holding four text views and
 * a warning image, and also exposes the root as currentDeviceDetailsLayout. Both inflate overloads
 * load the layout unattached, add it to the parent when attachToParent is true, and pass it to
 * bind. bind resolves the five children in declaration order and builds the object only when every
 * one is found.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class LinkedDevicesDeviceEntryBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as currentDeviceDetailsLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout currentDeviceDetailsLayout;

  @NonNull
  public final TextView currentDeviceDetailsLayoutDeviceDetail;

  @NonNull
  public final TextView currentDeviceDetailsLayoutLastSeen;

  @NonNull
  public final TextView currentDeviceDetailsLayoutMsg;

  @NonNull
  public final TextView currentDeviceDetailsLayoutLanvodexDetail;

  @NonNull
  public final ImageView currentDeviceDetailsLayoutWarning;

  /**
   * Only bind calls this private constructor, and only after every child lookup has returned
   * non-null, so every field is non-null for the life of the object.
   */
  private LinkedDevicesDeviceEntryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout currentDeviceDetailsLayout,
      @NonNull TextView currentDeviceDetailsLayoutDeviceDetail,
      @NonNull TextView currentDeviceDetailsLayoutLastSeen,
      @NonNull TextView currentDeviceDetailsLayoutMsg,
      @NonNull TextView currentDeviceDetailsLayoutLanvodexDetail,
      @NonNull ImageView currentDeviceDetailsLayoutWarning) {
    this.rootView = rootView;
    this.currentDeviceDetailsLayout = currentDeviceDetailsLayout;
    this.currentDeviceDetailsLayoutDeviceDetail = currentDeviceDetailsLayoutDeviceDetail;
    this.currentDeviceDetailsLayoutLastSeen = currentDeviceDetailsLayoutLastSeen;
    this.currentDeviceDetailsLayoutMsg = currentDeviceDetailsLayoutMsg;
    this.currentDeviceDetailsLayoutLanvodexDetail = currentDeviceDetailsLayoutLanvodexDetail;
    this.currentDeviceDetailsLayoutWarning = currentDeviceDetailsLayoutWarning;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkedDevicesDeviceEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, which gives a detached root. Calling the
    // three-argument form with attachToParent true needs a non-null parent, because addView is
    // called on it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkedDevicesDeviceEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; here the parent only supplies layout
    // parameters, and attachment, when requested, happens through addView on the next lines.
    View root = inflater.inflate(R.layout.linked_devices_device_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkedDevicesDeviceEntryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast needs no lookup; a root that is not a RelativeLayout throws
      // ClassCastException before any child is searched.
      RelativeLayout currentDeviceDetailsLayout = (RelativeLayout) rootView;

      // Each id is stored before its lookup. If, for example, the msg view is absent, the
      // exception names current_device_details_layout_msg and the lanvodex_detail and warning lookups
      // are skipped.
      id = R.id.current_device_details_layout_device_detail;
      TextView currentDeviceDetailsLayoutDeviceDetail = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceDetailsLayoutDeviceDetail == null) {
        break missingId;
      }

      id = R.id.current_device_details_layout_last_seen;
      TextView currentDeviceDetailsLayoutLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceDetailsLayoutLastSeen == null) {
        break missingId;
      }

      id = R.id.current_device_details_layout_msg;
      TextView currentDeviceDetailsLayoutMsg = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceDetailsLayoutMsg == null) {
        break missingId;
      }

      id = R.id.current_device_details_layout_lanvodex_detail;
      TextView currentDeviceDetailsLayoutLanvodexDetail = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceDetailsLayoutLanvodexDetail == null) {
        break missingId;
      }

      id = R.id.current_device_details_layout_warning;
      ImageView currentDeviceDetailsLayoutWarning = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceDetailsLayoutWarning == null) {
        break missingId;
      }

      return new LinkedDevicesDeviceEntryBinding((RelativeLayout) rootView,
          currentDeviceDetailsLayout, currentDeviceDetailsLayoutDeviceDetail,
          currentDeviceDetailsLayoutLastSeen, currentDeviceDetailsLayoutMsg,
          currentDeviceDetailsLayoutLanvodexDetail, currentDeviceDetailsLayoutWarning);
    }
    // getResourceName turns the stored id into its full package:type/name form for the message,
    // and throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
