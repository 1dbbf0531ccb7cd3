/*
 * Binds an info layout with a RelativeLayout root to its three child views: a Button, an ImageView
 * and a TextView. Both inflate methods end in bind. bind either returns a complete binding or
 * throws, naming the first view it could not find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WdgtInfoLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button wdgtBtnInfoBtn;

  @NonNull
  public final ImageView wdgtOptErrorImg;

  @NonNull
  public final TextView wdgtTxtInfoText;

  private WdgtInfoLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button wdgtBtnInfoBtn, @NonNull ImageView wdgtOptErrorImg,
      @NonNull TextView wdgtTxtInfoText) {
    this.rootView = rootView;
    this.wdgtBtnInfoBtn = wdgtBtnInfoBtn;
    this.wdgtOptErrorImg = wdgtOptErrorImg;
    this.wdgtTxtInfoText = wdgtTxtInfoText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WdgtInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WdgtInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated from R.layout.wdgt_info_layout and is the view that bind searches, not
    // parent, so the lookups stay inside this layout even when it is attached.
    View root = inflater.inflate(R.layout.wdgt_info_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WdgtInfoLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // Checked first. If wdgt_btn_infoBtn is absent, the error names it, even when the other two
      // views are also absent.
      id = R.id.wdgt_btn_infoBtn;
      Button wdgtBtnInfoBtn = ViewBindings.findChildViewById(rootView, id);
      if (wdgtBtnInfoBtn == null) {
        break missingId;
      }

      id = R.id.wdgt_opt_errorImg;
      ImageView wdgtOptErrorImg = ViewBindings.findChildViewById(rootView, id);
      if (wdgtOptErrorImg == null) {
        break missingId;
      }

      id = R.id.wdgt_txt_infoText;
      TextView wdgtTxtInfoText = ViewBindings.findChildViewById(rootView, id);
      if (wdgtTxtInfoText == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. The cast throws ClassCastException if
      // rootView is not a RelativeLayout.
      return new WdgtInfoLayoutBinding((RelativeLayout) rootView, wdgtBtnInfoBtn, wdgtOptErrorImg,
          wdgtTxtInfoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
