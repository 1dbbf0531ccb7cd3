/*
 * Binds the purchasing_slide layout, a LinearLayout root holding a title, a description and a main
 * image, into typed fields. Either inflate overload builds the view tree and hands its root to
 * bind. bind finds each child by id in the order description, mainImage, title, and throws a
 * NullPointerException naming the first one that is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class PurchasingSlideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView mainImage;

  @NonNull
  public final TextView title;

  private PurchasingSlideBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView mainImage, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.mainImage = mainImage;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchasingSlideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchasingSlideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply layout params.
    // Attaching is done separately below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.purchasing_slide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchasingSlideBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    missingId: {
      TextView description = ViewBindings.findChildViewById(rootView, R.id.description);
      if (description == null) {
        id = R.id.description;
        break missingId;
      }

      ImageView mainImage = ViewBindings.findChildViewById(rootView, R.id.mainImage);
      if (mainImage == null) {
        id = R.id.mainImage;
        break missingId;
      }

      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }

      // The cast throws a ClassCastException if bind is handed a root that is not a LinearLayout.
      // That check only runs after all three children have been found.
      return new PurchasingSlideBinding((LinearLayout) rootView, description, mainImage, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
