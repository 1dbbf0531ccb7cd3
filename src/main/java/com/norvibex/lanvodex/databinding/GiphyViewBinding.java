/*
 * Binds the giphy_view layout. inflate creates the view unattached, adds it to the parent only
 * when asked, and hands it to bind. bind requires the giphy_list RecyclerView and the
 * lanvodex_banner FrameLayout inside the root, stops at the first missing one and throws a
 * NullPointerException with its resource name; otherwise it returns a binding holding the root and
 * both views.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * A view binding for {@link android.view.View} instances.
 */
public final class GiphyViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout clMainLinearLayout;

  @NonNull
  public final RecyclerView giphyList;

  @NonNull
  public final FrameLayout lanvodexBanner;

  private GiphyViewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout clMainLinearLayout,
      @NonNull RecyclerView giphyList, @NonNull FrameLayout lanvodexBanner) {
    this.rootView = rootView;
    this.clMainLinearLayout = clMainLinearLayout;
    this.giphyList = giphyList;
    this.lanvodexBanner = lanvodexBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GiphyViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GiphyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.giphy_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GiphyViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The main linear layout is the root itself, so it is taken by a cast instead of a lookup
      // and needs no null check; the root must be a LinearLayout or the cast fails.
      LinearLayout clMainLinearLayout = (LinearLayout) rootView;

      id = R.id.giphy_list;
      RecyclerView giphyList = ViewBindings.findChildViewById(rootView, id);
      if (giphyList == null) {
        break missingId;
      }

      id = R.id.lanvodex_banner;
      FrameLayout lanvodexBanner = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexBanner == null) {
        break missingId;
      }

      return new GiphyViewBinding((LinearLayout) rootView, clMainLinearLayout, giphyList,
          lanvodexBanner);
    }
    // Reached only through a break, when id names the view that was not found; getResourceName
    // turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
