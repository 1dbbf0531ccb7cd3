/*
 * Wraps the full-screen layout whose ConstraintLayout root holds one GifImageVIew, exposed as
 * pvImageView. The inflate overloads build the tree and hand it to bind, which finds that view by
 * id or throws naming pv_imageView.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.GifImageVIew;

public final class FragmentFullScreenGifBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GifImageVIew pvImageView;

  private FragmentFullScreenGifBinding(@NonNull ConstraintLayout rootView,
      @NonNull GifImageVIew pvImageView) {
    this.rootView = rootView;
    this.pvImageView = pvImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFullScreenGifBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root comes back detached and without parent-supplied layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFullScreenGifBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; addView does so on request and requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_full_screen_gif, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFullScreenGifBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pv_imageView;
      GifImageVIew pvImageView = ViewBindings.findChildViewById(rootView, id);
      if (pvImageView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; otherwise a
      // ClassCastException is thrown instead of the missing-view NullPointerException.
      return new FragmentFullScreenGifBinding((ConstraintLayout) rootView, pvImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
