/*
 * Holds typed references to the themes_selection layout: a LinearLayout root and the ViewPager
 * with id swipe_view. Both inflate overloads create the views and pass them to bind, which looks
 * the pager up once and throws at once, naming the id, if the pager is absent. Callers then read
 * swipeView directly instead of searching the view tree again.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.R;

public final class ThemesSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager swipeView;

  private ThemesSelectionBinding(@NonNull LinearLayout rootView, @NonNull ViewPager swipeView) {
    this.rootView = rootView;
    this.swipeView = swipeView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemesSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThemesSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent set to false, so parent only supplies layout params. Attaching
    // happens in the next step when asked for, and passing true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.themes_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThemesSelectionBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a missing view records its id and breaks out to the shared exception below,
    // while the success path returns from inside the block.
    missingId: {
      ViewPager swipeView = ViewBindings.findChildViewById(rootView, R.id.swipe_view);
      if (swipeView == null) {
        id = R.id.swipe_view;
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ThemesSelectionBinding((LinearLayout) rootView, swipeView);
    }
    // getResourceName turns the numeric id into a readable package:type/name string for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
