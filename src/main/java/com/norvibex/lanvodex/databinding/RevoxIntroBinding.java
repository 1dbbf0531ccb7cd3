/*
 * Binds R.layout.revox_intro, giving typed fields for its image, header and subtitle texts, a
 * title container, and two tutorial step texts with their titles. inflate loads the layout and
 * passes the root to bind, and bind can also be called on a root inflated elsewhere. bind looks up
 * all eight children in order and constructs the binding only if every one exists; otherwise it
 * throws a NullPointerException naming the first missing id. Nothing in the instance changes after
 * construction, and getRoot returns the top RelativeLayout.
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

public final class RevoxIntroBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView revoxHeader;

  @NonNull
  public final TextView revoxHeaderSubTitle;

  /**
   * A RelativeLayout, not a TextView; the assignment in bind checks that type, so a view of
   * another type under this id fails there.
   */
  @NonNull
  public final RelativeLayout revoxTextTitle;

  @NonNull
  public final TextView revoxTutStep1;

  @NonNull
  public final TextView revoxTutStep1Title;

  @NonNull
  public final TextView revoxTutStep2;

  @NonNull
  public final TextView revoxTutStep2Title;

  private RevoxIntroBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageView,
      @NonNull TextView revoxHeader, @NonNull TextView revoxHeaderSubTitle,
      @NonNull RelativeLayout revoxTextTitle, @NonNull TextView revoxTutStep1,
      @NonNull TextView revoxTutStep1Title, @NonNull TextView revoxTutStep2,
      @NonNull TextView revoxTutStep2Title) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.revoxHeader = revoxHeader;
    this.revoxHeaderSubTitle = revoxHeaderSubTitle;
    this.revoxTextTitle = revoxTextTitle;
    this.revoxTutStep1 = revoxTutStep1;
    this.revoxTutStep1Title = revoxTutStep1Title;
    this.revoxTutStep2 = revoxTutStep2;
    this.revoxTutStep2Title = revoxTutStep2Title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RevoxIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RevoxIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the new root rather than parent, which is the
    // view bind needs.
    View root = inflater.inflate(R.layout.revox_intro, parent, false);
    // Adding afterwards gives the same tree as inflating with attach set to true, but leaves root
    // in hand for bind; a null parent here throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RevoxIntroBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is updated before every lookup, so after a break it holds the id of the first absent
    // view, for example R.id.revox_header when the image is present but the header is not.
    missingId: {
      id = R.id.imageView;
      // If a view with this id exists but is not an ImageView, the assignment throws
      // ClassCastException instead of taking the missing-view path.
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.revox_header;
      TextView revoxHeader = ViewBindings.findChildViewById(rootView, id);
      if (revoxHeader == null) {
        break missingId;
      }

      id = R.id.revox_header_sub_title;
      TextView revoxHeaderSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (revoxHeaderSubTitle == null) {
        break missingId;
      }

      id = R.id.revox_text_title;
      RelativeLayout revoxTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (revoxTextTitle == null) {
        break missingId;
      }

      id = R.id.revox_tut_step1;
      TextView revoxTutStep1 = ViewBindings.findChildViewById(rootView, id);
      if (revoxTutStep1 == null) {
        break missingId;
      }

      id = R.id.revox_tut_step1_title;
      TextView revoxTutStep1Title = ViewBindings.findChildViewById(rootView, id);
      if (revoxTutStep1Title == null) {
        break missingId;
      }

      id = R.id.revox_tut_step2;
      TextView revoxTutStep2 = ViewBindings.findChildViewById(rootView, id);
      if (revoxTutStep2 == null) {
        break missingId;
      }

      id = R.id.revox_tut_step2_title;
      TextView revoxTutStep2Title = ViewBindings.findChildViewById(rootView, id);
      if (revoxTutStep2Title == null) {
        break missingId;
      }

      // The root is cast only after all eight children are found, so a missing child is reported
      // before a wrong root type would be.
      return new RevoxIntroBinding((RelativeLayout) rootView, imageView, revoxHeader,
          revoxHeaderSubTitle, revoxTextTitle, revoxTutStep1, revoxTutStep1Title, revoxTutStep2,
          revoxTutStep2Title);
    }
    // Reached only through a break; the message carries the full resource name of the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
