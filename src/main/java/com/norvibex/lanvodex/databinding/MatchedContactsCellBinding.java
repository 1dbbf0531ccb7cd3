/*
 * Wraps the inflated matched_contacts_cell layout, a RelativeLayout root holding a checkbox, a
 * divider, two image blocks, name and username text and an icon, as typed final fields. Callers
 * either inflate the layout through one of the inflate overloads or pass an existing root to bind.
 * Both paths end in bind, which resolves every child once so later code reads the fields instead
 * of repeating lookups.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class MatchedContactsCellBinding implements ViewBinding {
  /**
   * The inflated root, which getRoot returns; the cast in bind requires it to be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox fcChkBox;

  @NonNull
  public final View fcDivider;

  @NonNull
  public final MaskableFrameLayout fcLeftImageBlock;

  @NonNull
  public final TextView fcName;

  @NonNull
  public final LetterImageView fcProfilePicture;

  @NonNull
  public final LinearLayout fcRightImageBlock;

  @NonNull
  public final TextView fcUsername;

  @NonNull
  public final ImageView fcLanvodexProIcon;

  private MatchedContactsCellBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox fcChkBox,
      @NonNull View fcDivider, @NonNull MaskableFrameLayout fcLeftImageBlock,
      @NonNull TextView fcName, @NonNull LetterImageView fcProfilePicture,
      @NonNull LinearLayout fcRightImageBlock, @NonNull TextView fcUsername,
      @NonNull ImageView fcLanvodexProIcon) {
    this.rootView = rootView;
    this.fcChkBox = fcChkBox;
    this.fcDivider = fcDivider;
    this.fcLeftImageBlock = fcLeftImageBlock;
    this.fcName = fcName;
    this.fcProfilePicture = fcProfilePicture;
    this.fcRightImageBlock = fcRightImageBlock;
    this.fcUsername = fcUsername;
    this.fcLanvodexProIcon = fcLanvodexProIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MatchedContactsCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MatchedContactsCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it, and attaching is done by
    // hand below, so attachToParent true needs a non-null parent or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.matched_contacts_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MatchedContactsCellBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup reports it.
    int id;
    // Each required child is looked up in turn, and the first null breaks out of the block with id
    // still set to that child. For example, if fc_chkBox is found but fc_divider is not, the break
    // leaves id at R.id.fc_divider, the exception names that view, and the later views are never
    // searched.
    missingId: {
      id = R.id.fc_chkBox;
      CheckBox fcChkBox = ViewBindings.findChildViewById(rootView, id);
      if (fcChkBox == null) {
        break missingId;
      }

      id = R.id.fc_divider;
      View fcDivider = ViewBindings.findChildViewById(rootView, id);
      if (fcDivider == null) {
        break missingId;
      }

      id = R.id.fc_leftImageBlock;
      MaskableFrameLayout fcLeftImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (fcLeftImageBlock == null) {
        break missingId;
      }

      id = R.id.fc_name;
      TextView fcName = ViewBindings.findChildViewById(rootView, id);
      if (fcName == null) {
        break missingId;
      }

      id = R.id.fc_profilePicture;
      LetterImageView fcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (fcProfilePicture == null) {
        break missingId;
      }

      id = R.id.fc_rightImageBlock;
      LinearLayout fcRightImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (fcRightImageBlock == null) {
        break missingId;
      }

      id = R.id.fc_username;
      TextView fcUsername = ViewBindings.findChildViewById(rootView, id);
      if (fcUsername == null) {
        break missingId;
      }

      id = R.id.fc_lanvodexProIcon;
      ImageView fcLanvodexProIcon = ViewBindings.findChildViewById(rootView, id);
      if (fcLanvodexProIcon == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if the
      // layout root is not a RelativeLayout.
      return new MatchedContactsCellBinding((RelativeLayout) rootView, fcChkBox, fcDivider,
          fcLeftImageBlock, fcName, fcProfilePicture, fcRightImageBlock, fcUsername, fcLanvodexProIcon);
    }
    // Turns the failing id into its full resource name, so the error names the view instead of a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
