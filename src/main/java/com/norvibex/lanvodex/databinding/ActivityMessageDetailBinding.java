/*
 * Wraps the root of the activity_message_detail layout, where only the fragment container is
 * required. bind looks up the two scrims and the toolbar as optional views and fails with an
 * exception naming the container's id if the container is missing. It then wraps the
 * RelativeLayout root together with the views it found.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * A view binding class for the layout file {@code activity_message_detail.xml}
 *
 * It references all IDed views.
 */
public final class ActivityMessageDetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the inflated layout has no view with this id; binding still succeeds.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final FragmentContainerView messageDetailFragmentContainer;

  @Nullable
  public final Toolbar toolbar;

  private ActivityMessageDetailBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull FragmentContainerView messageDetailFragmentContainer,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.messageDetailFragmentContainer = messageDetailFragmentContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; it happens below only on request and requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_message_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cdl_gesture_bar_scrim;
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      // This is the only required lookup; if it returns null, the break skips the return and the
      // error below names message_detail_fragment_container.
      id = R.id.message_detail_fragment_container;
      FragmentContainerView messageDetailFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageDetailFragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      // Casting the root throws ClassCastException when it is not a RelativeLayout.
      return new ActivityMessageDetailBinding((RelativeLayout) rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, messageDetailFragmentContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
