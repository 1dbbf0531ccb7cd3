/*
 * Gives typed access to the views of the add_chat_name layout, whose root is a RelativeLayout.
 * Both inflate overloads inflate the layout detached, add it to the parent only when asked, and
 * then call bind. bind looks up seven required child views in a fixed order and throws on the
 * first one it cannot find. The toolbar and the two scrim views are optional and are stored as
 * null when absent. A successful bind therefore guarantees every @NonNull field is set.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class AddChatNameBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView acnControlIcon;

  @NonNull
  public final RelativeLayout acnControlLayout;

  @NonNull
  public final SwitchCompat acnControlSwitch;

  @NonNull
  public final TextView acnControlTitle;

  @NonNull
  public final Button acnDoneButton;

  @NonNull
  public final EditText acnGroupName;

  @NonNull
  public final View acnInformationalOverlay;

  /**
   * This field and the next two are null whenever the inflated layout has no view with their id,
   * so code using them must check for null first.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final Toolbar toolbar;

  private AddChatNameBinding(@NonNull RelativeLayout rootView, @NonNull ImageView acnControlIcon,
      @NonNull RelativeLayout acnControlLayout, @NonNull SwitchCompat acnControlSwitch,
      @NonNull TextView acnControlTitle, @NonNull Button acnDoneButton,
      @NonNull EditText acnGroupName, @NonNull View acnInformationalOverlay,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.acnControlIcon = acnControlIcon;
    this.acnControlLayout = acnControlLayout;
    this.acnControlSwitch = acnControlSwitch;
    this.acnControlTitle = acnControlTitle;
    this.acnDoneButton = acnDoneButton;
    this.acnGroupName = acnGroupName;
    this.acnInformationalOverlay = acnInformationalOverlay;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddChatNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddChatNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view afterwards keeps the returned root as the inflated
    // layout itself rather than the parent. parent must be non-null when attachToParent is true,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.add_chat_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddChatNameBinding bind(@NonNull View rootView) {
    // Required views break out to the error below; optional ones may stay null.
    int id;
    // id is assigned before each required lookup, so after a break it still holds the id that was
    // not found. Only the first missing view in this order is reported.
    missingId: {
      id = R.id.acn_control_icon;
      ImageView acnControlIcon = ViewBindings.findChildViewById(rootView, id);
      if (acnControlIcon == null) {
        break missingId;
      }

      id = R.id.acn_control_layout;
      RelativeLayout acnControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (acnControlLayout == null) {
        break missingId;
      }

      id = R.id.acn_control_switch;
      SwitchCompat acnControlSwitch = ViewBindings.findChildViewById(rootView, id);
      if (acnControlSwitch == null) {
        break missingId;
      }

      id = R.id.acn_control_title;
      TextView acnControlTitle = ViewBindings.findChildViewById(rootView, id);
      if (acnControlTitle == null) {
        break missingId;
      }

      id = R.id.acn_doneButton;
      Button acnDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (acnDoneButton == null) {
        break missingId;
      }

      id = R.id.acn_groupName;
      EditText acnGroupName = ViewBindings.findChildViewById(rootView, id);
      if (acnGroupName == null) {
        break missingId;
      }

      id = R.id.acn_informational_overlay;
      View acnInformationalOverlay = ViewBindings.findChildViewById(rootView, id);
      if (acnInformationalOverlay == null) {
        break missingId;
      }

      // The optional lookups pass their id directly and leave id unchanged, so a missing scrim or
      // toolbar can never be named in the error below.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // The cast requires the bound view to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new AddChatNameBinding((RelativeLayout) rootView, acnControlIcon, acnControlLayout,
          acnControlSwitch, acnControlTitle, acnDoneButton, acnGroupName, acnInformationalOverlay,
          cdlGestureBarScrim, cdlStatusBarScrim, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/name form, so a missing done
    // button is reported with a full name ending in id/acn_doneButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
