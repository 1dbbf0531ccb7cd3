/*
 * Holds typed references to the views of the settings_info layout so callers can use them without
 * looking them up by id. Either inflate method builds the tree from R.layout.settings_info, adds
 * it to a parent if asked, and hands the root to bind. bind finds each child by id and passes them
 * all to the private constructor, which stores them in final fields once. The four scrim views and
 * the toolbar may come back null; each other view is checked, and a missing one throws instead of
 * producing a binding.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingsInfoBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null when the inflated tree has no view with this id, because bind stores the lookup result
   * without checking it; the same holds for the other three scrims and the toolbar.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  /**
   * Non-null in every instance, because bind throws before construction if this view or any other
   * required view is absent.
   */
  @NonNull
  public final TextView stAboutLanvodex;

  @NonNull
  public final TextView stGitinfo;

  @NonNull
  public final TextView stLegal;

  @NonNull
  public final RelativeLayout stLegalRelativeLayout;

  @NonNull
  public final LinearLayout stLinearLayout;

  @NonNull
  public final TextView stTerms;

  @NonNull
  public final RelativeLayout stTermsRelativeLayout;

  @NonNull
  public final TextView stVersion;

  @NonNull
  public final RelativeLayout stVersionRelativeLayout;

  @Nullable
  public final Toolbar toolbar;

  private SettingsInfoBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull TextView stAboutLanvodex, @NonNull TextView stGitinfo, @NonNull TextView stLegal,
      @NonNull RelativeLayout stLegalRelativeLayout, @NonNull LinearLayout stLinearLayout,
      @NonNull TextView stTerms, @NonNull RelativeLayout stTermsRelativeLayout,
      @NonNull TextView stVersion, @NonNull RelativeLayout stVersionRelativeLayout,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.stAboutLanvodex = stAboutLanvodex;
    this.stGitinfo = stGitinfo;
    this.stLegal = stLegal;
    this.stLegalRelativeLayout = stLegalRelativeLayout;
    this.stLinearLayout = stLinearLayout;
    this.stTerms = stTerms;
    this.stTermsRelativeLayout = stTermsRelativeLayout;
    this.stVersion = stVersion;
    this.stVersionRelativeLayout = stVersionRelativeLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is returned detached and inflated without layout
    // params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false so that the returned view is the layout's own root rather than
    // the parent. A non-null parent still supplies layout params, and the root is added by hand
    // below. Passing true for attachToParent requires a non-null parent, since addView is called
    // on it.
    View root = inflater.inflate(R.layout.settings_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsInfoBinding bind(@NonNull View rootView) {
    // Scrims and toolbar are optional; every other view is required and a missing
    // one ends in the exception below.
    int id;
    // Each failed lookup stores its id in `id` and breaks out of this labelled block, skipping the
    // return and reaching the throw below. Checks run in a fixed order, so only the first missing
    // view is reported: if both st_legal and st_terms are absent, the message names st_legal.
    missingId: {
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

      id = R.id.st_aboutLanvodex;
      TextView stAboutLanvodex = ViewBindings.findChildViewById(rootView, id);
      if (stAboutLanvodex == null) {
        break missingId;
      }

      id = R.id.st_gitinfo;
      TextView stGitinfo = ViewBindings.findChildViewById(rootView, id);
      if (stGitinfo == null) {
        break missingId;
      }

      id = R.id.st_legal;
      TextView stLegal = ViewBindings.findChildViewById(rootView, id);
      if (stLegal == null) {
        break missingId;
      }

      id = R.id.st_legalRelativeLayout;
      RelativeLayout stLegalRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stLegalRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_linearLayout;
      LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (stLinearLayout == null) {
        break missingId;
      }

      id = R.id.st_terms;
      TextView stTerms = ViewBindings.findChildViewById(rootView, id);
      if (stTerms == null) {
        break missingId;
      }

      id = R.id.st_termsRelativeLayout;
      RelativeLayout stTermsRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stTermsRelativeLayout == null) {
        break missingId;
      }

      id = R.id.st_version;
      TextView stVersion = ViewBindings.findChildViewById(rootView, id);
      if (stVersion == null) {
        break missingId;
      }

      id = R.id.st_versionRelativeLayout;
      RelativeLayout stVersionRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stVersionRelativeLayout == null) {
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      return new SettingsInfoBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim, maLeftScrim,
          maRightScrim, stAboutLanvodex, stGitinfo, stLegal, stLegalRelativeLayout, stLinearLayout,
          stTerms, stTermsRelativeLayout, stVersion, stVersionRelativeLayout, toolbar);
    }
    // Turns the numeric id into its full resource name for the message, so the error shows a
    // readable id rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a binding whose required fields are partly null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
