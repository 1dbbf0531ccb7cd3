/*
 * Binds the widget_helper layout, whose root is a ScrollView containing eight required children: a
 * Button, two ImageViews, three RelativeLayout containers and two TextViews. inflate produces the
 * view tree and hands its root to bind. bind resolves each child by ID in a fixed order and
 * constructs the binding only when all eight are present. Unlike WidgetChooserCellBinding, the
 * root is not exposed as a public field, only through getRoot.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WidgetHelperBinding implements ViewBinding {
  /**
   * Declared as ScrollView, so getRoot returns it with its concrete type and callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button helperBtnHelperBtn;

  @NonNull
  public final ImageView helperImgFeatureGraphic;

  @NonNull
  public final ImageView helperImgSubGraphic;

  @NonNull
  public final RelativeLayout helperLytBtnContainer;

  @NonNull
  public final RelativeLayout helperLytImgContainer;

  @NonNull
  public final RelativeLayout helperLytTextContainer;

  @NonNull
  public final TextView helperTxtDec;

  @NonNull
  public final TextView helperTxtSubdesc;

  /**
   * Private, so every instance comes from bind with all eight references already checked for null.
   */
  private WidgetHelperBinding(@NonNull ScrollView rootView, @NonNull Button helperBtnHelperBtn,
      @NonNull ImageView helperImgFeatureGraphic, @NonNull ImageView helperImgSubGraphic,
      @NonNull RelativeLayout helperLytBtnContainer, @NonNull RelativeLayout helperLytImgContainer,
      @NonNull RelativeLayout helperLytTextContainer, @NonNull TextView helperTxtDec,
      @NonNull TextView helperTxtSubdesc) {
    this.rootView = rootView;
    this.helperBtnHelperBtn = helperBtnHelperBtn;
    this.helperImgFeatureGraphic = helperImgFeatureGraphic;
    this.helperImgSubGraphic = helperImgSubGraphic;
    this.helperLytBtnContainer = helperLytBtnContainer;
    this.helperLytImgContainer = helperLytImgContainer;
    this.helperLytTextContainer = helperLytTextContainer;
    this.helperTxtDec = helperTxtDec;
    this.helperTxtSubdesc = helperTxtSubdesc;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetHelperBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the result detached; the caller must attach getRoot
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetHelperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the ScrollView itself rather than the parent; attaching is done
    // explicitly below when requested.
    View root = inflater.inflate(R.layout.widget_helper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetHelperBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // The label and the String missingId further down can share a name, because Java keeps
    // statement labels in a separate namespace from variables.
    missingId: {
      // The lookup order fixes which ID is reported when several are missing: with both
      // helper_txt_dec and helper_txt_subdesc absent, the break at helper_txt_dec fires first and
      // only that name appears.
      id = R.id.helper_btn_helperBtn;
      Button helperBtnHelperBtn = ViewBindings.findChildViewById(rootView, id);
      if (helperBtnHelperBtn == null) {
        break missingId;
      }

      id = R.id.helper_img_featureGraphic;
      ImageView helperImgFeatureGraphic = ViewBindings.findChildViewById(rootView, id);
      if (helperImgFeatureGraphic == null) {
        break missingId;
      }

      id = R.id.helper_img_subGraphic;
      ImageView helperImgSubGraphic = ViewBindings.findChildViewById(rootView, id);
      if (helperImgSubGraphic == null) {
        break missingId;
      }

      id = R.id.helper_lyt_btnContainer;
      RelativeLayout helperLytBtnContainer = ViewBindings.findChildViewById(rootView, id);
      if (helperLytBtnContainer == null) {
        break missingId;
      }

      id = R.id.helper_lyt_imgContainer;
      RelativeLayout helperLytImgContainer = ViewBindings.findChildViewById(rootView, id);
      if (helperLytImgContainer == null) {
        break missingId;
      }

      id = R.id.helper_lyt_textContainer;
      RelativeLayout helperLytTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (helperLytTextContainer == null) {
        break missingId;
      }

      id = R.id.helper_txt_dec;
      TextView helperTxtDec = ViewBindings.findChildViewById(rootView, id);
      if (helperTxtDec == null) {
        break missingId;
      }

      id = R.id.helper_txt_subdesc;
      TextView helperTxtSubdesc = ViewBindings.findChildViewById(rootView, id);
      if (helperTxtSubdesc == null) {
        break missingId;
      }

      // The ScrollView cast happens only after all eight lookups succeed, so a root of another
      // ViewGroup type that holds every child fails here with ClassCastException.
      return new WidgetHelperBinding((ScrollView) rootView, helperBtnHelperBtn,
          helperImgFeatureGraphic, helperImgSubGraphic, helperLytBtnContainer, helperLytImgContainer,
          helperLytTextContainer, helperTxtDec, helperTxtSubdesc);
    }
    // id holds the ID of the lookup that broke out, and getResourceName renders it as
    // package:type/entry for the message. The NullPointerException reaches whoever called bind or
    // inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
