/*
 * Wraps the root of the activity_feedback layout and resolves its child views once. bind requires
 * the container and the feedback and support sections, and treats the status bar scrim, rootIdV2
 * and the toolbar as optional. inflate builds the layout and hands its root to bind, and getRoot
 * returns the RelativeLayout root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * A view binding class for the layout file {@code activity_feedback.xml}
 *
 * It references all IDed views.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final FrameLayout faContainer;

  @NonNull
  public final RelativeLayout faFeedback;

  @NonNull
  public final RelativeLayout faSupport;

  /**
   * Optional views stay null when the inflated layout lacks their id, so callers must check them
   * before use.
   */
  @Nullable
  public final RelativeLayout rootIdV2;

  @Nullable
  public final Toolbar toolbar;

  private ActivityFeedbackBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlStatusBarScrim, @NonNull FrameLayout faContainer,
      @NonNull RelativeLayout faFeedback, @NonNull RelativeLayout faSupport,
      @Nullable RelativeLayout rootIdV2, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.faContainer = faContainer;
    this.faFeedback = faFeedback;
    this.faSupport = faSupport;
    this.rootIdV2 = rootIdV2;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument inflate with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and the parent, if any, only shapes the root's layout
    // params; attaching is done by hand below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and reaches the throw, with id still
    // holding the id of the view that was not found.
    missingId: {
      id = R.id.cdl_status_bar_scrim;
      // Optional lookup: the result, null or not, goes straight to the constructor.
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fa_container;
      FrameLayout faContainer = ViewBindings.findChildViewById(rootView, id);
      if (faContainer == null) {
        break missingId;
      }

      id = R.id.fa_feedback;
      RelativeLayout faFeedback = ViewBindings.findChildViewById(rootView, id);
      if (faFeedback == null) {
        break missingId;
      }

      id = R.id.fa_support;
      RelativeLayout faSupport = ViewBindings.findChildViewById(rootView, id);
      if (faSupport == null) {
        break missingId;
      }

      id = R.id.root_id_v2;
      RelativeLayout rootIdV2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      // For example, a layout lacking fa_support fails at that check, while one lacking only
      // toolbar binds with toolbar set to null.
      return new ActivityFeedbackBinding((RelativeLayout) rootView, cdlStatusBarScrim, faContainer,
          faFeedback, faSupport, rootIdV2, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
