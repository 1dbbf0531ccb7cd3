/*
 * Wraps the conv_initial_setup_panel_top layout in an object of typed view references. inflate
 * builds the view tree and always finishes through bind, which checks for the rename input and
 * returns the holder. The root RelativeLayout is also exposed as connectivityRelativeLayout, so
 * getRoot() and that field are the same object. A tree without the rename input ends in a
 * NullPointerException that names the missing resource.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConvInitialSetupPanelTopBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout connectivityRelativeLayout;

  @NonNull
  public final EditText renameConversationInput;

  private ConvInitialSetupPanelTopBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout connectivityRelativeLayout,
      @NonNull EditText renameConversationInput) {
    this.rootView = rootView;
    this.connectivityRelativeLayout = connectivityRelativeLayout;
    this.renameConversationInput = renameConversationInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConvInitialSetupPanelTopBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is left detached. The
    // caller adds getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConvInitialSetupPanelTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own, so the returned root is the layout's root rather than
    // the parent. The parent only supplies layout params here, and addView does any attaching.
    // When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.conv_initial_setup_panel_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConvInitialSetupPanelTopBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The cast runs before any lookup. A root that is not a RelativeLayout fails here with
      // ClassCastException, not with the missing-view error.
      RelativeLayout connectivityRelativeLayout = (RelativeLayout) rootView;

      id = R.id.rename_conversation_input;
      EditText renameConversationInput = ViewBindings.findChildViewById(rootView, id);
      if (renameConversationInput == null) {
        break missingId;
      }

      return new ConvInitialSetupPanelTopBinding((RelativeLayout) rootView,
          connectivityRelativeLayout, renameConversationInput);
    }
    // id still holds the value set before the failed lookup, which here can only be
    // rename_conversation_input.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
