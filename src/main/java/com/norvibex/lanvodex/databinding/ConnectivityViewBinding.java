/*
 * Binds the connectivity_view layout, whose LinearLayout root holds an icon and a text view that
 * are found by id. The inflate methods build the tree and pass the root to bind. bind throws a
 * NullPointerException naming the first required id it cannot find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConnectivityViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView connectivityIcon;

  @NonNull
  public final LinearLayout connectivityRelativeLayout;

  @NonNull
  public final TextView connectivityText;

  private ConnectivityViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView connectivityIcon, @NonNull LinearLayout connectivityRelativeLayout,
      @NonNull TextView connectivityText) {
    this.rootView = rootView;
    this.connectivityIcon = connectivityIcon;
    this.connectivityRelativeLayout = connectivityRelativeLayout;
    this.connectivityText = connectivityText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectivityViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectivityViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here even when requested, so bind receives the layout root rather than parent;
    // parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.connectivity_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectivityViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.connectivity_icon;
      ImageView connectivityIcon = ViewBindings.findChildViewById(rootView, id);
      if (connectivityIcon == null) {
        break missingId;
      }

      // The root doubles as connectivityRelativeLayout, so that field and getRoot return the same
      // object; the cast throws ClassCastException if bind is given a root that is not a
      // LinearLayout.
      LinearLayout connectivityRelativeLayout = (LinearLayout) rootView;

      id = R.id.connectivity_text;
      TextView connectivityText = ViewBindings.findChildViewById(rootView, id);
      if (connectivityText == null) {
        break missingId;
      }

      return new ConnectivityViewBinding((LinearLayout) rootView, connectivityIcon,
          connectivityRelativeLayout, connectivityText);
    }
    // id still holds the lookup that failed, either connectivity_icon or connectivity_text, and
    // its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
