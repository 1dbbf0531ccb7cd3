/*
 * Gives typed access to the views of the activity_preferences layout. Either inflate overload
 * builds the view tree and hands its root to bind, which looks up each child by ID and passes the
 * results to the private constructor. Required views must all be present, or bind throws a
 * NullPointerException that names the first one missing. The four scrim views and the toolbar are
 * optional and are stored as null when the layout holds no view with their ID. The object holds no
 * state beyond these final references, so it can be kept for as long as the views are.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ActivityPreferencesBinding implements ViewBinding {
  /**
   * The view handed to bind, returned unchanged by getRoot; every other field was found beneath
   * it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView aiSummaryTypeIcon;

  @NonNull
  public final TextView aiSummaryTypeLabel;

  @NonNull
  public final RelativeLayout aiSummaryTypeLayout;

  @NonNull
  public final TextView aiSummaryTypeSelected;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final RelativeLayout stEasyTalkLayout;

  @NonNull
  public final TextView stMarkAllMessagesAsHeard;

  @NonNull
  public final RelativeLayout stMarkAllMessagesAsHeardLayout;

  @NonNull
  public final TextView stThemes;

  @NonNull
  public final RelativeLayout stThemesLayout;

  @NonNull
  public final TextView stVoxButtonPosition;

  @NonNull
  public final RelativeLayout stVoxButtonPositionLayout;

  @NonNull
  public final TextView stWidgetSetting;

  @Nullable
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView translationLanguageLabel;

  @NonNull
  public final RelativeLayout translationLanguageLayout;

  @NonNull
  public final AppCompatTextView translationLanguageSelected;

  private ActivityPreferencesBinding(@NonNull View rootView, @NonNull ImageView aiSummaryTypeIcon,
      @NonNull TextView aiSummaryTypeLabel, @NonNull RelativeLayout aiSummaryTypeLayout,
      @NonNull TextView aiSummaryTypeSelected, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull RelativeLayout stEasyTalkLayout, @NonNull TextView stMarkAllMessagesAsHeard,
      @NonNull RelativeLayout stMarkAllMessagesAsHeardLayout, @NonNull TextView stThemes,
      @NonNull RelativeLayout stThemesLayout, @NonNull TextView stVoxButtonPosition,
      @NonNull RelativeLayout stVoxButtonPositionLayout, @NonNull TextView stWidgetSetting,
      @Nullable Toolbar toolbar, @NonNull AppCompatTextView translationLanguageLabel,
      @NonNull RelativeLayout translationLanguageLayout,
      @NonNull AppCompatTextView translationLanguageSelected) {
    this.rootView = rootView;
    this.aiSummaryTypeIcon = aiSummaryTypeIcon;
    this.aiSummaryTypeLabel = aiSummaryTypeLabel;
    this.aiSummaryTypeLayout = aiSummaryTypeLayout;
    this.aiSummaryTypeSelected = aiSummaryTypeSelected;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.stEasyTalkLayout = stEasyTalkLayout;
    this.stMarkAllMessagesAsHeard = stMarkAllMessagesAsHeard;
    this.stMarkAllMessagesAsHeardLayout = stMarkAllMessagesAsHeardLayout;
    this.stThemes = stThemes;
    this.stThemesLayout = stThemesLayout;
    this.stVoxButtonPosition = stVoxButtonPosition;
    this.stVoxButtonPositionLayout = stVoxButtonPositionLayout;
    this.stWidgetSetting = stWidgetSetting;
    this.toolbar = toolbar;
    this.translationLanguageLabel = translationLanguageLabel;
    this.translationLanguageLayout = translationLanguageLayout;
    this.translationLanguageSelected = translationLanguageSelected;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_* attributes on the layout's root element have no parent to
    // build layout params from, and the result is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, because inflate would then return the
    // parent instead of the new root; the parent still supplies layout params. If attachToParent
    // is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_preferences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so the returned object sees the same view instances that are
    // now in the hierarchy.
    return bind(root);
  }

  @NonNull
  public static ActivityPreferencesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each required lookup first stores its ID in id, then breaks out on null, so after the block
    // id names the missing view. A complete lookup returns from inside the block, so the lines
    // after it run only on failure.
    missingId: {
      id = R.id.ai_summary_type_icon;
      ImageView aiSummaryTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (aiSummaryTypeIcon == null) {
        break missingId;
      }

      id = R.id.ai_summary_type_label;
      TextView aiSummaryTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (aiSummaryTypeLabel == null) {
        break missingId;
      }

      id = R.id.ai_summary_type_layout;
      RelativeLayout aiSummaryTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (aiSummaryTypeLayout == null) {
        break missingId;
      }

      id = R.id.ai_summary_type_selected;
      TextView aiSummaryTypeSelected = ViewBindings.findChildViewById(rootView, id);
      if (aiSummaryTypeSelected == null) {
        break missingId;
      }

      // The scrim lookups neither set id nor break out, so their absence never fails the bind.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

      id = R.id.st_easyTalkLayout;
      RelativeLayout stEasyTalkLayout = ViewBindings.findChildViewById(rootView, id);
      if (stEasyTalkLayout == null) {
        break missingId;
      }

      id = R.id.st_mark_all_messages_as_heard;
      TextView stMarkAllMessagesAsHeard = ViewBindings.findChildViewById(rootView, id);
      if (stMarkAllMessagesAsHeard == null) {
        break missingId;
      }

      id = R.id.st_mark_all_messages_as_heard_layout;
      RelativeLayout stMarkAllMessagesAsHeardLayout = ViewBindings.findChildViewById(rootView, id);
      if (stMarkAllMessagesAsHeardLayout == null) {
        break missingId;
      }

      id = R.id.st_themes;
      TextView stThemes = ViewBindings.findChildViewById(rootView, id);
      if (stThemes == null) {
        break missingId;
      }

      id = R.id.st_themesLayout;
      RelativeLayout stThemesLayout = ViewBindings.findChildViewById(rootView, id);
      if (stThemesLayout == null) {
        break missingId;
      }

      id = R.id.st_voxButtonPosition;
      TextView stVoxButtonPosition = ViewBindings.findChildViewById(rootView, id);
      if (stVoxButtonPosition == null) {
        break missingId;
      }

      id = R.id.st_voxButtonPositionLayout;
      RelativeLayout stVoxButtonPositionLayout = ViewBindings.findChildViewById(rootView, id);
      if (stVoxButtonPositionLayout == null) {
        break missingId;
      }

      id = R.id.st_widget_setting;
      TextView stWidgetSetting = ViewBindings.findChildViewById(rootView, id);
      if (stWidgetSetting == null) {
        break missingId;
      }

      // Unlike in ActivityTabBinding, the toolbar is optional here, so code shared by both screens
      // cannot assume it exists.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      id = R.id.translation_language_label;
      AppCompatTextView translationLanguageLabel = ViewBindings.findChildViewById(rootView, id);
      if (translationLanguageLabel == null) {
        break missingId;
      }

      id = R.id.translation_language_layout;
      RelativeLayout translationLanguageLayout = ViewBindings.findChildViewById(rootView, id);
      if (translationLanguageLayout == null) {
        break missingId;
      }

      id = R.id.translation_language_selected;
      AppCompatTextView translationLanguageSelected = ViewBindings.findChildViewById(rootView, id);
      if (translationLanguageSelected == null) {
        break missingId;
      }

      // Reached only when all fifteen required lookups found a view, which is what makes the
      // @NonNull annotations hold.
      return new ActivityPreferencesBinding(rootView, aiSummaryTypeIcon, aiSummaryTypeLabel,
          aiSummaryTypeLayout, aiSummaryTypeSelected, cdlGestureBarScrim, cdlStatusBarScrim,
          maLeftScrim, maRightScrim, stEasyTalkLayout, stMarkAllMessagesAsHeard,
          stMarkAllMessagesAsHeardLayout, stThemes, stThemesLayout, stVoxButtonPosition,
          stVoxButtonPositionLayout, stWidgetSetting, toolbar, translationLanguageLabel,
          translationLanguageLayout, translationLanguageSelected);
    }
    // Turns the int ID into its full resource name, in package:type/entry form, so the message
    // says which view is absent. For example, if the themes row is missing, id still holds
    // R.id.st_themes and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups run in a fixed order, so only the first missing required view is reported even if
    // others are also absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
