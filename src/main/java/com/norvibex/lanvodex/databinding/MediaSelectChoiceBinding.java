/*
 * Binds media_select_choice, a RelativeLayout holding four LinearLayout choice entries and three
 * separator views, all exposed as final fields. bind resolves all seven children in a fixed order
 * and fails on the first absent one. Both inflate overloads end in bind, so an inflated layout
 * missing any of these views never yields a binding.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class MediaSelectChoiceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout camIconLayout;

  /**
   * Each separator is a plain View and is required, so a layout that drops a separator fails to
   * bind even if its entry remains.
   */
  @NonNull
  public final View camIconLayoutSeperator;

  @NonNull
  public final LinearLayout dropboxIconLayout;

  @NonNull
  public final View dropboxIconLayoutSeperator;

  @NonNull
  public final LinearLayout galleryIconLayout;

  @NonNull
  public final View galleryIconLayoutSeperator;

  @NonNull
  public final LinearLayout giphyIconLayout;

  /**
   * Private: instances come only from bind, which has already checked every argument for null.
   */
  private MediaSelectChoiceBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout camIconLayout, @NonNull View camIconLayoutSeperator,
      @NonNull LinearLayout dropboxIconLayout, @NonNull View dropboxIconLayoutSeperator,
      @NonNull LinearLayout galleryIconLayout, @NonNull View galleryIconLayoutSeperator,
      @NonNull LinearLayout giphyIconLayout) {
    this.rootView = rootView;
    this.camIconLayout = camIconLayout;
    this.camIconLayoutSeperator = camIconLayoutSeperator;
    this.dropboxIconLayout = dropboxIconLayout;
    this.dropboxIconLayoutSeperator = dropboxIconLayoutSeperator;
    this.galleryIconLayout = galleryIconLayout;
    this.galleryIconLayoutSeperator = galleryIconLayoutSeperator;
    this.giphyIconLayout = giphyIconLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaSelectChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaSelectChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; with attachToParent true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.media_select_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaSelectChoiceBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup reports it.
    int id;
    // Lookups run in field order, and the first null breaks out with id still naming that view. If
    // gallery_icon_layout is missing, for example, the cam and dropbox entries and their
    // separators were already found, id is R.id.gallery_icon_layout, and the gallery separator and
    // giphy entry are never searched.
    missingId: {
      id = R.id.cam_icon_layout;
      LinearLayout camIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (camIconLayout == null) {
        break missingId;
      }

      id = R.id.cam_icon_layout_seperator;
      View camIconLayoutSeperator = ViewBindings.findChildViewById(rootView, id);
      if (camIconLayoutSeperator == null) {
        break missingId;
      }

      id = R.id.dropbox_icon_layout;
      LinearLayout dropboxIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (dropboxIconLayout == null) {
        break missingId;
      }

      id = R.id.dropbox_icon_layout_seperator;
      View dropboxIconLayoutSeperator = ViewBindings.findChildViewById(rootView, id);
      if (dropboxIconLayoutSeperator == null) {
        break missingId;
      }

      id = R.id.gallery_icon_layout;
      LinearLayout galleryIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (galleryIconLayout == null) {
        break missingId;
      }

      id = R.id.gallery_icon_layout_seperator;
      View galleryIconLayoutSeperator = ViewBindings.findChildViewById(rootView, id);
      if (galleryIconLayoutSeperator == null) {
        break missingId;
      }

      id = R.id.giphy_icon_layout;
      LinearLayout giphyIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (giphyIconLayout == null) {
        break missingId;
      }

      // Reached only after all seven children are found; the root must be a RelativeLayout or the
      // cast throws ClassCastException.
      return new MediaSelectChoiceBinding((RelativeLayout) rootView, camIconLayout,
          camIconLayoutSeperator, dropboxIconLayout, dropboxIconLayoutSeperator, galleryIconLayout,
          galleryIconLayoutSeperator, giphyIconLayout);
    }
    // The message carries the resource name of the failing id, resolved through the root's
    // Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
