/*
 * Holds typed references to the views of the inapp_notification_banner layout, so callers reach
 * the title, content, image and close controls without repeated lookups. Both inflate overloads
 * build the layout and hand its root to bind. bind finds each required child by ID in a fixed
 * order and stops at the first one absent. The root and notificationContainer are the same
 * RelativeLayout object, and every field is final once bind returns.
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

public final class InappNotificationBannerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final RelativeLayout dismissContainer;

  @NonNull
  public final RelativeLayout elementContainer;

  /**
   * Same object as the root view; bind fills it by casting the root, not by an ID lookup.
   */
  @NonNull
  public final RelativeLayout notificationContainer;

  @NonNull
  public final TextView notificationContent;

  @NonNull
  public final ImageView notificationImage;

  @NonNull
  public final TextView notificationTitle;

  /**
   * Private, so a binding exists only after bind has found every required child.
   */
  private InappNotificationBannerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView closeBtn, @NonNull RelativeLayout dismissContainer,
      @NonNull RelativeLayout elementContainer, @NonNull RelativeLayout notificationContainer,
      @NonNull TextView notificationContent, @NonNull ImageView notificationImage,
      @NonNull TextView notificationTitle) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.dismissContainer = dismissContainer;
    this.elementContainer = elementContainer;
    this.notificationContainer = notificationContainer;
    this.notificationContent = notificationContent;
    this.notificationImage = notificationImage;
    this.notificationTitle = notificationTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InappNotificationBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappNotificationBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because inflating with attach set returns the parent
    // instead of the layout's root, and bind needs the root. The parent still supplies layout
    // parameters. Passing attachToParent as true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.inapp_notification_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappNotificationBannerBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its ID for the error message.
    int id;
    // Each failed lookup breaks out of this block with id still naming the missing view, so the
    // first absent view in this order is the one reported. For example, if close_btn is found but
    // dismiss_container is not, the message names dismiss_container.
    missingId: {
      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.dismiss_container;
      RelativeLayout dismissContainer = ViewBindings.findChildViewById(rootView, id);
      if (dismissContainer == null) {
        break missingId;
      }

      id = R.id.element_container;
      RelativeLayout elementContainer = ViewBindings.findChildViewById(rootView, id);
      if (elementContainer == null) {
        break missingId;
      }

      // The root doubles as this container. A root that is not a RelativeLayout throws
      // ClassCastException here.
      RelativeLayout notificationContainer = (RelativeLayout) rootView;

      id = R.id.notification_content;
      TextView notificationContent = ViewBindings.findChildViewById(rootView, id);
      if (notificationContent == null) {
        break missingId;
      }

      id = R.id.notification_Image;
      ImageView notificationImage = ViewBindings.findChildViewById(rootView, id);
      if (notificationImage == null) {
        break missingId;
      }

      id = R.id.notification_title;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      return new InappNotificationBannerBinding((RelativeLayout) rootView, closeBtn,
          dismissContainer, elementContainer, notificationContainer, notificationContent,
          notificationImage, notificationTitle);
    }
    // Reached only through a break. The numeric ID is turned into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
