/*
 * Binds the friend_and_contact_cell_header layout. Its only required child is the fc_header text
 * view, and it uses the same inflate-then-bind flow as the other bindings here. bind either
 * returns an instance with both references set or throws.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FriendAndContactCellHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView fcHeader;

  private FriendAndContactCellHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView fcHeader) {
    this.rootView = rootView;
    this.fcHeader = fcHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendAndContactCellHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendAndContactCellHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. Attaching happens on the next lines, so the returned
    // view is always the header root.
    View root = inflater.inflate(R.layout.friend_and_contact_cell_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendAndContactCellHeaderBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      // With a single lookup, any missing-view error from this class names fc_header.
      id = R.id.fc_header;
      TextView fcHeader = ViewBindings.findChildViewById(rootView, id);
      if (fcHeader == null) {
        break missingId;
      }

      // The cast requires the header layout's root to be a RelativeLayout.
      return new FriendAndContactCellHeaderBinding((RelativeLayout) rootView, fcHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
