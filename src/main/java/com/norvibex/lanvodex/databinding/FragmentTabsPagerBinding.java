/*
 * Binds the tabbed pager layout: a LinearLayout root that holds an included connectivity layout, a
 * ViewPager and a SlidingTabLayout. bind finds each child by id in that order. The included view
 * is wrapped in its own ConnectivityViewBinding before the next lookup, so an error in that nested
 * bind is raised before the pager is checked. No lookup is made for tabhost; it is the root view
 * itself, stored a second time.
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
import com.norvibex.lanvodex.UIHelpers.SlidingTabLayout;

public final class FragmentTabsPagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding for an included layout rather than a View; the views inside the include are
   * reached through its fields.
   */
  @NonNull
  public final ConnectivityViewBinding clConnectivityRef;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final SlidingTabLayout slidingTab;

  @NonNull
  public final LinearLayout tabhost;

  private FragmentTabsPagerBinding(@NonNull LinearLayout rootView,
      @NonNull ConnectivityViewBinding clConnectivityRef, @NonNull ViewPager pager,
      @NonNull SlidingTabLayout slidingTab, @NonNull LinearLayout tabhost) {
    this.rootView = rootView;
    this.clConnectivityRef = clConnectivityRef;
    this.pager = pager;
    this.slidingTab = slidingTab;
    this.tabhost = tabhost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabsPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTabsPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached here; the check below adds it to the parent, which must then be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_tabs_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabsPagerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is set before each lookup, so a break leaves it at the first view not found.
    missingId: {
      id = R.id.cl_connectivity_ref;
      View clConnectivityRef = ViewBindings.findChildViewById(rootView, id);
      if (clConnectivityRef == null) {
        break missingId;
      }
      // Runs only after the include's root was found; ConnectivityViewBinding.bind then resolves
      // that layout's own children.
      ConnectivityViewBinding binding_clConnectivityRef = ConnectivityViewBinding.bind(clConnectivityRef);

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.sliding_tab;
      SlidingTabLayout slidingTab = ViewBindings.findChildViewById(rootView, id);
      if (slidingTab == null) {
        break missingId;
      }

      // tabhost is the root, not a child, so this field and getRoot return the same object.
      LinearLayout tabhost = (LinearLayout) rootView;

      return new FragmentTabsPagerBinding((LinearLayout) rootView, binding_clConnectivityRef, pager,
          slidingTab, tabhost);
    }
    // Names whichever of the three looked-up ids was missing first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
