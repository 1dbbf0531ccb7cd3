/*
 * Binds the pull_to_refresh_header layout into typed fields, but unlike the other bindings here it
 * inflates straight into a caller's parent and uses that parent as the root. inflate adds the
 * layout's views to the parent and then passes the parent to bind. bind looks up the image and the
 * two text children by id in a fixed order, and it throws a NullPointerException naming the first
 * id it cannot find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class PullToRefreshHeaderBinding implements ViewBinding {
  /**
   * Holds the parent passed to inflate, or whatever view was given to bind. It stays a plain View
   * because no cast is applied to it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView pullToRefreshImage;

  @NonNull
  public final TextView pullToRefreshSubText;

  @NonNull
  public final TextView pullToRefreshText;

  private PullToRefreshHeaderBinding(@NonNull View rootView,
      @NonNull ImageView pullToRefreshImage, @NonNull TextView pullToRefreshSubText,
      @NonNull TextView pullToRefreshText) {
    this.rootView = rootView;
    this.pullToRefreshImage = pullToRefreshImage;
    this.pullToRefreshSubText = pullToRefreshSubText;
    this.pullToRefreshText = pullToRefreshText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PullToRefreshHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected up front, because the two-argument inflate attaches the layout's
    // views to it and bind then reads the children from it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.pull_to_refresh_header, parent);
    return bind(parent);
  }

  @NonNull
  public static PullToRefreshHeaderBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    missingId: {
      ImageView pullToRefreshImage = ViewBindings.findChildViewById(rootView, R.id.pull_to_refresh_image);
      if (pullToRefreshImage == null) {
        id = R.id.pull_to_refresh_image;
        break missingId;
      }

      TextView pullToRefreshSubText = ViewBindings.findChildViewById(rootView, R.id.pull_to_refresh_sub_text);
      if (pullToRefreshSubText == null) {
        id = R.id.pull_to_refresh_sub_text;
        break missingId;
      }

      TextView pullToRefreshText = ViewBindings.findChildViewById(rootView, R.id.pull_to_refresh_text);
      if (pullToRefreshText == null) {
        id = R.id.pull_to_refresh_text;
        break missingId;
      }

      return new PullToRefreshHeaderBinding(rootView, pullToRefreshImage, pullToRefreshSubText,
          pullToRefreshText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
