/*
 * Holds typed references to a Button and five TextViews under the LinearLayout root of the
 * whats_new_custom_usernames_slide layout. inflate builds the tree and hands it to bind, or
 * callers call bind on a tree they already have. Either way, bind checks each id in turn and
 * constructs the binding only when all six views are present. A failure throws a
 * NullPointerException that names the first absent id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WhatsNewCustomUsernamesSlideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button wniCustomizeUsername;

  @NonNull
  public final TextView wniDesc;

  @NonNull
  public final TextView wniDesc2;

  /**
   * Declared as a TextView, so the view with id wni_mainImage must be a TextView, or its
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView wniMainImage;

  @NonNull
  public final TextView wniThankyou;

  @NonNull
  public final TextView wniTitle;

  private WhatsNewCustomUsernamesSlideBinding(@NonNull LinearLayout rootView,
      @NonNull Button wniCustomizeUsername, @NonNull TextView wniDesc, @NonNull TextView wniDesc2,
      @NonNull TextView wniMainImage, @NonNull TextView wniThankyou, @NonNull TextView wniTitle) {
    this.rootView = rootView;
    this.wniCustomizeUsername = wniCustomizeUsername;
    this.wniDesc = wniDesc;
    this.wniDesc2 = wniDesc2;
    this.wniMainImage = wniMainImage;
    this.wniThankyou = wniThankyou;
    this.wniTitle = wniTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatsNewCustomUsernamesSlideBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have no container to resolve against, and the
    // result is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhatsNewCustomUsernamesSlideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The addView below does the attaching and requires
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.whats_new_custom_usernames_slide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WhatsNewCustomUsernamesSlideBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that is missing.
    int id;
    // Lookups follow the field order, so when several ids are absent only the first is reported;
    // for example, wni_desc is reported before wni_desc2.
    missingId: {
      id = R.id.wni_customize_username;
      Button wniCustomizeUsername = ViewBindings.findChildViewById(rootView, id);
      if (wniCustomizeUsername == null) {
        break missingId;
      }

      id = R.id.wni_desc;
      TextView wniDesc = ViewBindings.findChildViewById(rootView, id);
      if (wniDesc == null) {
        break missingId;
      }

      id = R.id.wni_desc2;
      TextView wniDesc2 = ViewBindings.findChildViewById(rootView, id);
      if (wniDesc2 == null) {
        break missingId;
      }

      id = R.id.wni_mainImage;
      TextView wniMainImage = ViewBindings.findChildViewById(rootView, id);
      if (wniMainImage == null) {
        break missingId;
      }

      id = R.id.wni_thankyou;
      TextView wniThankyou = ViewBindings.findChildViewById(rootView, id);
      if (wniThankyou == null) {
        break missingId;
      }

      id = R.id.wni_title;
      TextView wniTitle = ViewBindings.findChildViewById(rootView, id);
      if (wniTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout and runs only after all six lookups
      // succeed.
      return new WhatsNewCustomUsernamesSlideBinding((LinearLayout) rootView, wniCustomizeUsername,
          wniDesc, wniDesc2, wniMainImage, wniThankyou, wniTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
