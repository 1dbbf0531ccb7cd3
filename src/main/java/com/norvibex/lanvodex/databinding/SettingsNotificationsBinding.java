/*
 * Binds the settings_notifications layout to typed fields. The inflate methods build the view
 * tree, attach it to a parent if asked, and pass the root to bind. bind looks up each child id and
 * hands the results to the private constructor. Thirty views are required, and bind throws a
 * NullPointerException naming the first one it cannot find. The other five (four scrim views and
 * the toolbar) are optional and may be null. The binding keeps nothing but these final references,
 * so it is ready to use as soon as bind returns.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * The constructor is private, so every instance comes from bind. Each field is final and assigned
 * once, so a binding always refers to the single hierarchy it was bound to and is never re-pointed
 * at another.
 */
public final class SettingsNotificationsBinding implements ViewBinding {
  /**
   * Holds the exact view given to bind, and getRoot returns it unchanged. It is typed as plain
   * View because bind never checks the root's own class.
   */
  @NonNull
  private final View rootView;

  /**
   * The four scrim fields and toolbar are the only nullable ones. bind looks them up without a
   * check, so each is null when the bound hierarchy has no view with that id, and callers must
   * test them before use.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final ConstraintLayout stInAppMessage;

  /**
   * One of five SwitchCompat fields. The generic lookup in bind casts its result to the declared
   * type, so a view with this id but another class fails at that lookup with a ClassCastException
   * instead of being stored.
   */
  @NonNull
  public final SwitchCompat stInAppMessageToggle;

  @NonNull
  public final ConstraintLayout stLikeNotifications;

  @NonNull
  public final TextView stLikeNotificationsDesc;

  @NonNull
  public final TextView stLikeNotificationsText;

  @NonNull
  public final SwitchCompat stLikeNotificationsToggle;

  /**
   * The only LinearLayout field. If the layout changes this view's class, the field type here and
   * the local in bind must change with it, or the lookup's cast fails at runtime.
   */
  @NonNull
  public final LinearLayout stLinearLayout;

  @NonNull
  public final TextView stNewMessage;

  @NonNull
  public final ConstraintLayout stNewMessageAlert;

  @NonNull
  public final TextView stNewMessageDesc;

  @NonNull
  public final SwitchCompat stNewMessageToggle;

  @NonNull
  public final TextView stNotificationChannelSetting;

  @NonNull
  public final ConstraintLayout stNotificationChannelSettingContainer;

  @NonNull
  public final TextView stNotificationChannelSettingDescription;

  @NonNull
  public final TextView stNotifications;

  @NonNull
  public final TextView stNotificationsDesc;

  /**
   * Declared as ConstraintLayout despite the word RelativeLayout in its name, as are the ringtone,
   * growth and ppl containers. The cast in bind follows the declared type, not the name.
   */
  @NonNull
  public final ConstraintLayout stNotificationsRelativeLayout;

  @NonNull
  public final TextView stRingtone;

  @NonNull
  public final TextView stRingtoneDesc;

  @NonNull
  public final ConstraintLayout stRingtoneRelativeLayout;

  @NonNull
  public final TextView stSysnotifDesc;

  @NonNull
  public final TextView stSysnotifGrowth;

  @NonNull
  public final ConstraintLayout stSysnotifGrowthRelativeLayout;

  @NonNull
  public final SwitchCompat stSysnotifGrowthToggle;

  @NonNull
  public final TextView stSysnotifPpl;

  @NonNull
  public final TextView stSysnotifPplDesc;

  @NonNull
  public final ConstraintLayout stSysnotifPplRelativeLayout;

  @NonNull
  public final SwitchCompat stSysnotifPplToggle;

  @NonNull
  public final TextView stTxtInAppMessage;

  @NonNull
  public final TextView stTxtInAppMessageDesc;

  /**
   * Found by the last lookup in bind and never checked, so its absence never sends bind down the
   * error path.
   */
  @Nullable
  public final Toolbar toolbar;

  /**
   * Only stores references and checks nothing, because bind has already rejected any null required
   * view. Parameters follow the field order, and bind passes arguments in that same order. Adding
   * or removing a view therefore means editing the fields, this parameter list, the assignments
   * and the call in bind together.
   */
  private SettingsNotificationsBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull ConstraintLayout stInAppMessage, @NonNull SwitchCompat stInAppMessageToggle,
      @NonNull ConstraintLayout stLikeNotifications, @NonNull TextView stLikeNotificationsDesc,
      @NonNull TextView stLikeNotificationsText, @NonNull SwitchCompat stLikeNotificationsToggle,
      @NonNull LinearLayout stLinearLayout, @NonNull TextView stNewMessage,
      @NonNull ConstraintLayout stNewMessageAlert, @NonNull TextView stNewMessageDesc,
      @NonNull SwitchCompat stNewMessageToggle, @NonNull TextView stNotificationChannelSetting,
      @NonNull ConstraintLayout stNotificationChannelSettingContainer,
      @NonNull TextView stNotificationChannelSettingDescription, @NonNull TextView stNotifications,
      @NonNull TextView stNotificationsDesc,
      @NonNull ConstraintLayout stNotificationsRelativeLayout, @NonNull TextView stRingtone,
      @NonNull TextView stRingtoneDesc, @NonNull ConstraintLayout stRingtoneRelativeLayout,
      @NonNull TextView stSysnotifDesc, @NonNull TextView stSysnotifGrowth,
      @NonNull ConstraintLayout stSysnotifGrowthRelativeLayout,
      @NonNull SwitchCompat stSysnotifGrowthToggle, @NonNull TextView stSysnotifPpl,
      @NonNull TextView stSysnotifPplDesc, @NonNull ConstraintLayout stSysnotifPplRelativeLayout,
      @NonNull SwitchCompat stSysnotifPplToggle, @NonNull TextView stTxtInAppMessage,
      @NonNull TextView stTxtInAppMessageDesc, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.stInAppMessage = stInAppMessage;
    this.stInAppMessageToggle = stInAppMessageToggle;
    this.stLikeNotifications = stLikeNotifications;
    this.stLikeNotificationsDesc = stLikeNotificationsDesc;
    this.stLikeNotificationsText = stLikeNotificationsText;
    this.stLikeNotificationsToggle = stLikeNotificationsToggle;
    this.stLinearLayout = stLinearLayout;
    this.stNewMessage = stNewMessage;
    this.stNewMessageAlert = stNewMessageAlert;
    this.stNewMessageDesc = stNewMessageDesc;
    this.stNewMessageToggle = stNewMessageToggle;
    this.stNotificationChannelSetting = stNotificationChannelSetting;
    this.stNotificationChannelSettingContainer = stNotificationChannelSettingContainer;
    this.stNotificationChannelSettingDescription = stNotificationChannelSettingDescription;
    this.stNotifications = stNotifications;
    this.stNotificationsDesc = stNotificationsDesc;
    this.stNotificationsRelativeLayout = stNotificationsRelativeLayout;
    this.stRingtone = stRingtone;
    this.stRingtoneDesc = stRingtoneDesc;
    this.stRingtoneRelativeLayout = stRingtoneRelativeLayout;
    this.stSysnotifDesc = stSysnotifDesc;
    this.stSysnotifGrowth = stSysnotifGrowth;
    this.stSysnotifGrowthRelativeLayout = stSysnotifGrowthRelativeLayout;
    this.stSysnotifGrowthToggle = stSysnotifGrowthToggle;
    this.stSysnotifPpl = stSysnotifPpl;
    this.stSysnotifPplDesc = stSysnotifPplDesc;
    this.stSysnotifPplRelativeLayout = stSysnotifPplRelativeLayout;
    this.stSysnotifPplToggle = stSysnotifPplToggle;
    this.stTxtInAppMessage = stTxtInAppMessage;
    this.stTxtInAppMessageDesc = stTxtInAppMessageDesc;
    this.toolbar = toolbar;
  }

  /**
   * For a binding made by inflate, this is the freshly inflated root of settings_notifications.
   * For bind, it is whatever view the caller passed in.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so LayoutInflater has no container from which to build LayoutParams, and the
   * root's own layout_* attributes are dropped. The root is also not attached anywhere.
   */
  @NonNull
  public static SettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent goes to LayoutInflater only so the root's layout attributes become LayoutParams suited
   * to that parent. attachToRoot stays false and attaching is done here with addView, so parent
   * must be non-null whenever attachToParent is true, or addView throws a NullPointerException.
   */
  @NonNull
  public static SettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added. A missing required view therefore throws while the
    // root stays attached to parent.
    return bind(root);
  }

  /**
   * Works on any hierarchy, not only one from inflate, as long as it contains the required ids.
   * Views are resolved in a fixed order, and the binding is built only if every required lookup
   * succeeds.
   */
  @NonNull
  public static SettingsNotificationsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id and is reported below.
    int id;
    // id is set just before each required lookup, so at any break it names exactly the view that
    // came back null. Only the first missing view in this order is reported, and the lookups after
    // it never run.
    missingId: {
      // The optional lookups neither set id nor break, so a null result simply passes through to
      // the nullable field.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      id = R.id.st_inAppMessage;
      ConstraintLayout stInAppMessage = ViewBindings.findChildViewById(rootView, R.id.st_inAppMessage);
      if (stInAppMessage == null) {
        break missingId;
      }

      // Example: if st_inAppMessage is present but st_inAppMessageToggle is not, this check breaks
      // with id equal to R.id.st_inAppMessageToggle. None of the lookups below are made.
      id = R.id.st_inAppMessageToggle;
      SwitchCompat stInAppMessageToggle = ViewBindings.findChildViewById(rootView, R.id.st_inAppMessageToggle);
      if (stInAppMessageToggle == null) {
        break missingId;
      }

      id = R.id.st_likeNotifications;
      ConstraintLayout stLikeNotifications = ViewBindings.findChildViewById(rootView, R.id.st_likeNotifications);
      if (stLikeNotifications == null) {
        break missingId;
      }

      id = R.id.st_likeNotificationsDesc;
      TextView stLikeNotificationsDesc = ViewBindings.findChildViewById(rootView, R.id.st_likeNotificationsDesc);
      if (stLikeNotificationsDesc == null) {
        break missingId;
      }

      id = R.id.st_likeNotificationsText;
      TextView stLikeNotificationsText = ViewBindings.findChildViewById(rootView, R.id.st_likeNotificationsText);
      if (stLikeNotificationsText == null) {
        break missingId;
      }

      id = R.id.st_likeNotificationsToggle;
      SwitchCompat stLikeNotificationsToggle = ViewBindings.findChildViewById(rootView, R.id.st_likeNotificationsToggle);
      if (stLikeNotificationsToggle == null) {
        break missingId;
      }

      id = R.id.st_linearLayout;
      LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, R.id.st_linearLayout);
      if (stLinearLayout == null) {
        break missingId;
      }

      id = R.id.st_newMessage;
      TextView stNewMessage = ViewBindings.findChildViewById(rootView, R.id.st_newMessage);
      if (stNewMessage == null) {
        break missingId;
      }

      id = R.id.st_newMessageAlert;
      ConstraintLayout stNewMessageAlert = ViewBindings.findChildViewById(rootView, R.id.st_newMessageAlert);
      if (stNewMessageAlert == null) {
        break missingId;
      }

      id = R.id.st_newMessageDesc;
      TextView stNewMessageDesc = ViewBindings.findChildViewById(rootView, R.id.st_newMessageDesc);
      if (stNewMessageDesc == null) {
        break missingId;
      }

      id = R.id.st_newMessageToggle;
      SwitchCompat stNewMessageToggle = ViewBindings.findChildViewById(rootView, R.id.st_newMessageToggle);
      if (stNewMessageToggle == null) {
        break missingId;
      }

      // All three st_notification_channel_setting views are required, so a hierarchy without that
      // row fails bind as a whole rather than yielding a partial binding.
      id = R.id.st_notification_channel_setting;
      TextView stNotificationChannelSetting = ViewBindings.findChildViewById(rootView, R.id.st_notification_channel_setting);
      if (stNotificationChannelSetting == null) {
        break missingId;
      }

      id = R.id.st_notification_channel_setting_container;
      ConstraintLayout stNotificationChannelSettingContainer = ViewBindings.findChildViewById(rootView, R.id.st_notification_channel_setting_container);
      if (stNotificationChannelSettingContainer == null) {
        break missingId;
      }

      id = R.id.st_notification_channel_setting_description;
      TextView stNotificationChannelSettingDescription = ViewBindings.findChildViewById(rootView, R.id.st_notification_channel_setting_description);
      if (stNotificationChannelSettingDescription == null) {
        break missingId;
      }

      id = R.id.st_notifications;
      TextView stNotifications = ViewBindings.findChildViewById(rootView, R.id.st_notifications);
      if (stNotifications == null) {
        break missingId;
      }

      id = R.id.st_notificationsDesc;
      TextView stNotificationsDesc = ViewBindings.findChildViewById(rootView, R.id.st_notificationsDesc);
      if (stNotificationsDesc == null) {
        break missingId;
      }

      id = R.id.st_notificationsRelativeLayout;
      ConstraintLayout stNotificationsRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_notificationsRelativeLayout);
      if (stNotificationsRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_ringtone;
      TextView stRingtone = ViewBindings.findChildViewById(rootView, R.id.st_ringtone);
      if (stRingtone == null) {
        break missingId;
      }

      id = R.id.st_ringtoneDesc;
      TextView stRingtoneDesc = ViewBindings.findChildViewById(rootView, R.id.st_ringtoneDesc);
      if (stRingtoneDesc == null) {
        break missingId;
      }

      id = R.id.st_ringtoneRelativeLayout;
      ConstraintLayout stRingtoneRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_ringtoneRelativeLayout);
      if (stRingtoneRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_sysnotifDesc;
      TextView stSysnotifDesc = ViewBindings.findChildViewById(rootView, R.id.st_sysnotifDesc);
      if (stSysnotifDesc == null) {
        break missingId;
      }

      // Ids here mix snake_case and camelCase, so st_sysnotif_growth and
      // st_sysnotifGrowthRelativeLayout are separate resources. Each lookup must use the id its
      // field pairs with.
      id = R.id.st_sysnotif_growth;
      TextView stSysnotifGrowth = ViewBindings.findChildViewById(rootView, R.id.st_sysnotif_growth);
      if (stSysnotifGrowth == null) {
        break missingId;
      }

      id = R.id.st_sysnotifGrowthRelativeLayout;
      ConstraintLayout stSysnotifGrowthRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_sysnotifGrowthRelativeLayout);
      if (stSysnotifGrowthRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_sysnotifGrowthToggle;
      SwitchCompat stSysnotifGrowthToggle = ViewBindings.findChildViewById(rootView, R.id.st_sysnotifGrowthToggle);
      if (stSysnotifGrowthToggle == null) {
        break missingId;
      }

      id = R.id.st_sysnotif_ppl;
      TextView stSysnotifPpl = ViewBindings.findChildViewById(rootView, R.id.st_sysnotif_ppl);
      if (stSysnotifPpl == null) {
        break missingId;
      }

      id = R.id.st_sysnotifPplDesc;
      TextView stSysnotifPplDesc = ViewBindings.findChildViewById(rootView, R.id.st_sysnotifPplDesc);
      if (stSysnotifPplDesc == null) {
        break missingId;
      }

      id = R.id.st_sysnotifPplRelativeLayout;
      ConstraintLayout stSysnotifPplRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_sysnotifPplRelativeLayout);
      if (stSysnotifPplRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_sysnotifPplToggle;
      SwitchCompat stSysnotifPplToggle = ViewBindings.findChildViewById(rootView, R.id.st_sysnotifPplToggle);
      if (stSysnotifPplToggle == null) {
        break missingId;
      }

      id = R.id.st_txt_inAppMessage;
      TextView stTxtInAppMessage = ViewBindings.findChildViewById(rootView, R.id.st_txt_inAppMessage);
      if (stTxtInAppMessage == null) {
        break missingId;
      }

      id = R.id.st_txt_inAppMessageDesc;
      TextView stTxtInAppMessageDesc = ViewBindings.findChildViewById(rootView, R.id.st_txt_inAppMessageDesc);
      if (stTxtInAppMessageDesc == null) {
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // Reached only when all thirty required checks passed. Returning here skips the throw below,
      // which runs after every break.
      return new SettingsNotificationsBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          maLeftScrim, maRightScrim, stInAppMessage, stInAppMessageToggle, stLikeNotifications,
          stLikeNotificationsDesc, stLikeNotificationsText, stLikeNotificationsToggle,
          stLinearLayout, stNewMessage, stNewMessageAlert, stNewMessageDesc, stNewMessageToggle,
          stNotificationChannelSetting, stNotificationChannelSettingContainer,
          stNotificationChannelSettingDescription, stNotifications, stNotificationsDesc,
          stNotificationsRelativeLayout, stRingtone, stRingtoneDesc, stRingtoneRelativeLayout,
          stSysnotifDesc, stSysnotifGrowth, stSysnotifGrowthRelativeLayout, stSysnotifGrowthToggle,
          stSysnotifPpl, stSysnotifPplDesc, stSysnotifPplRelativeLayout, stSysnotifPplToggle,
          stTxtInAppMessage, stTxtInAppMessageDesc, toolbar);
    }
    // getResourceName gives the package:type/entry form, so the example above yields a name ending
    // in id/st_inAppMessageToggle. The local String can share the block label's name because Java
    // keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than returning null, so neither bind nor inflate ever hands back a
    // binding with a null required field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
