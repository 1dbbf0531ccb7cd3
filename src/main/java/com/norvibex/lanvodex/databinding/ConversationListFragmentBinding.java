/*
 * Binds the conversation_list_fragment layout, a FrameLayout root holding one required
 * FloatingActionButton. inflate creates the tree and defers to bind, which looks up compose_button
 * under the root and throws a NullPointerException naming that id if it is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvibex.lanvodex.R;

public final class ConversationListFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton composeButton;

  private ConversationListFragmentBinding(
      @NonNull FrameLayout rootView,
      @NonNull FloatingActionButton composeButton
  ) {
    this.rootView = rootView;
    this.composeButton = composeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationListFragmentBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent only supplies layout params here. The view is added to the parent afterwards, and
    // only if attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.conversation_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationListFragmentBinding bind(@NonNull View rootView) {
    FloatingActionButton composeButton = ViewBindings.findChildViewById(rootView, R.id.compose_button);
    if (composeButton == null) {
      String missingName = rootView.getResources().getResourceName(R.id.compose_button);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    // The cast throws ClassCastException if the given root is not a FrameLayout, even when
    // compose_button was found.
    return new ConversationListFragmentBinding((FrameLayout) rootView, composeButton);
  }
}
