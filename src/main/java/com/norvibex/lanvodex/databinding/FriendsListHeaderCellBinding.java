/*
 * Binds the friends_list_header_cell layout, giving typed access to an image, a search text and a
 * search layout inside a RelativeLayout root. inflate builds the view tree and delegates to bind.
 * bind finds each required child by id and throws a NullPointerException with the resource name of
 * the first one not found. The flepRelativeLayout field is the root itself, so it and getRoot
 * refer to one view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FriendsListHeaderCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ImageView01;

  @NonNull
  public final RelativeLayout flepRelativeLayout;

  @NonNull
  public final TextView flepSearchBarText;

  @NonNull
  public final RelativeLayout flepSearchLayout;

  private FriendsListHeaderCellBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ImageView01, @NonNull RelativeLayout flepRelativeLayout,
      @NonNull TextView flepSearchBarText, @NonNull RelativeLayout flepSearchLayout) {
    this.rootView = rootView;
    this.ImageView01 = ImageView01;
    this.flepRelativeLayout = flepRelativeLayout;
    this.flepSearchBarText = flepSearchBarText;
    this.flepSearchLayout = flepSearchLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendsListHeaderCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendsListHeaderCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the call returns the layout root. Attaching is done
    // separately and needs a non-null parent when requested.
    View root = inflater.inflate(R.layout.friends_list_header_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendsListHeaderCellBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order ImageView01, flep_searchBarText, flep_searchLayout. The first null
    // result stores its id and leaves the block, skipping the later lookups.
    missingId: {
      ImageView ImageView01 = ViewBindings.findChildViewById(rootView, R.id.ImageView01);
      if (ImageView01 == null) {
        id = R.id.ImageView01;
        break missingId;
      }
      // Taken from the root by cast instead of by lookup. A root that is not a RelativeLayout
      // throws ClassCastException here, before the later children are checked.
      RelativeLayout flepRelativeLayout = (RelativeLayout) rootView;
      TextView flepSearchBarText = ViewBindings.findChildViewById(rootView, R.id.flep_searchBarText);
      if (flepSearchBarText == null) {
        id = R.id.flep_searchBarText;
        break missingId;
      }
      RelativeLayout flepSearchLayout = ViewBindings.findChildViewById(rootView, R.id.flep_searchLayout);
      if (flepSearchLayout == null) {
        id = R.id.flep_searchLayout;
        break missingId;
      }
      return new FriendsListHeaderCellBinding((RelativeLayout) rootView, ImageView01,
          flepRelativeLayout, flepSearchBarText, flepSearchLayout);
    }
    // Converts the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
