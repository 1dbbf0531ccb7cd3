/*
 * Holds typed references to the views of the widget_chooser_cell layout: a RelativeLayout root,
 * three wdgtImgTeamImage views, an action image, a profile picture, a right-hand LinearLayout
 * block and a subject TextView. Both inflate overloads build the layout and pass its root to bind.
 * bind looks up every child by ID and calls the private constructor only after all of them are
 * found, so an instance exists only when all seven children are present. Callers then read the
 * public final fields, which never change after construction.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WidgetChooserCellBinding implements ViewBinding {
  /**
   * The inflated layout root, returned by getRoot; bind supplies it already cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView, because bind casts the root itself instead of looking up a child for
   * this field.
   */
  @NonNull
  public final RelativeLayout clcRelativeLayout;

  @NonNull
  public final ImageView wdgtImgAction;

  @NonNull
  public final ImageView wdgtImgProfilePicture;

  @NonNull
  public final ImageView wdgtImgTeamImage1;

  @NonNull
  public final ImageView wdgtImgTeamImage2;

  @NonNull
  public final ImageView wdgtImgTeamImage3;

  @NonNull
  public final LinearLayout wdgtLytRightImageBlock;

  @NonNull
  public final TextView wdgtTxtSubject;

  /**
   * Private, so instances come only through bind, which has already checked each child reference
   * for null.
   */
  private WidgetChooserCellBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout clcRelativeLayout, @NonNull ImageView wdgtImgAction,
      @NonNull ImageView wdgtImgProfilePicture, @NonNull ImageView wdgtImgTeamImage1,
      @NonNull ImageView wdgtImgTeamImage2, @NonNull ImageView wdgtImgTeamImage3,
      @NonNull LinearLayout wdgtLytRightImageBlock, @NonNull TextView wdgtTxtSubject) {
    this.rootView = rootView;
    this.clcRelativeLayout = clcRelativeLayout;
    this.wdgtImgAction = wdgtImgAction;
    this.wdgtImgProfilePicture = wdgtImgProfilePicture;
    this.wdgtImgTeamImage1 = wdgtImgTeamImage1;
    this.wdgtImgTeamImage2 = wdgtImgTeamImage2;
    this.wdgtImgTeamImage3 = wdgtImgTeamImage3;
    this.wdgtLytRightImageBlock = wdgtLytRightImageBlock;
    this.wdgtTxtSubject = wdgtTxtSubject;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetChooserCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view detached, so the caller must add getRoot to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetChooserCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root rather than the parent, which is
    // the view bind casts; the parent still supplies layout params, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.widget_chooser_cell, parent, false);
    if (attachToParent) {
      // This requires parent to be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetChooserCellBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // A root of any type other than RelativeLayout makes this cast throw ClassCastException
      // before any child lookup.
      RelativeLayout clcRelativeLayout = (RelativeLayout) rootView;

      id = R.id.wdgt_img_action;
      ImageView wdgtImgAction = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgAction == null) {
        // break skips the return and jumps to the throw below with id still holding this lookup's
        // ID, so later children are never checked.
        break missingId;
      }

      id = R.id.wdgt_img_profilePicture;
      ImageView wdgtImgProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgProfilePicture == null) {
        break missingId;
      }

      id = R.id.wdgt_img_teamImage1;
      ImageView wdgtImgTeamImage1 = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgTeamImage1 == null) {
        break missingId;
      }

      id = R.id.wdgt_img_teamImage2;
      ImageView wdgtImgTeamImage2 = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgTeamImage2 == null) {
        break missingId;
      }

      id = R.id.wdgt_img_teamImage3;
      ImageView wdgtImgTeamImage3 = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgTeamImage3 == null) {
        break missingId;
      }

      id = R.id.wdgt_lyt_rightImageBlock;
      LinearLayout wdgtLytRightImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (wdgtLytRightImageBlock == null) {
        break missingId;
      }

      id = R.id.wdgt_txt_subject;
      TextView wdgtTxtSubject = ViewBindings.findChildViewById(rootView, id);
      if (wdgtTxtSubject == null) {
        break missingId;
      }

      return new WidgetChooserCellBinding((RelativeLayout) rootView, clcRelativeLayout,
          wdgtImgAction, wdgtImgProfilePicture, wdgtImgTeamImage1, wdgtImgTeamImage2,
          wdgtImgTeamImage3, wdgtLytRightImageBlock, wdgtTxtSubject);
    }
    // This is reached only through a break. For example, a missing wdgt_img_teamImage2 leaves id
    // at R.id.wdgt_img_teamImage2, and getResourceName turns it into the package:type/entry name
    // used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
