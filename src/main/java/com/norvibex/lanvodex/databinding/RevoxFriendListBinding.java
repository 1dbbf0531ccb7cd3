/*
 * Wraps the view tree of R.layout.revox_friend_list so callers get typed references to its two
 * buttons, broadcast switch, layout and overlay, participants strip, container and list instead of
 * repeated lookups. Callers either use inflate, which inflates the layout and hands the root to
 * bind, or call bind directly on a root inflated elsewhere. bind resolves every child by id in a
 * fixed order and builds the instance only when all of them are found. Otherwise it throws, naming
 * the first missing id. The fields never change after construction, and getRoot returns the top
 * RelativeLayout to attach or set as content.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class RevoxFriendListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button flBchatButton;

  @NonNull
  public final Switch flBroadcastCheckbox;

  @NonNull
  public final LinearLayout flBroadcastLayout;

  @NonNull
  public final View flBroadcastOverlay;

  /**
   * Same object as rootView: bind assigns the root itself here instead of looking it up.
   */
  @NonNull
  public final RelativeLayout flListContainer;

  @NonNull
  public final LinearLayout flParticipantsLinearLayout;

  @NonNull
  public final HorizontalScrollView flParticipantsScrollView;

  @NonNull
  public final Button flVoxButton;

  @NonNull
  public final ListView list;

  private RevoxFriendListBinding(@NonNull RelativeLayout rootView, @NonNull Button flBchatButton,
      @NonNull Switch flBroadcastCheckbox, @NonNull LinearLayout flBroadcastLayout,
      @NonNull View flBroadcastOverlay, @NonNull RelativeLayout flListContainer,
      @NonNull LinearLayout flParticipantsLinearLayout,
      @NonNull HorizontalScrollView flParticipantsScrollView, @NonNull Button flVoxButton,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.flBchatButton = flBchatButton;
    this.flBroadcastCheckbox = flBroadcastCheckbox;
    this.flBroadcastLayout = flBroadcastLayout;
    this.flBroadcastOverlay = flBroadcastOverlay;
    this.flListContainer = flListContainer;
    this.flParticipantsLinearLayout = flParticipantsLinearLayout;
    this.flParticipantsScrollView = flParticipantsScrollView;
    this.flVoxButton = flVoxButton;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RevoxFriendListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not resolved against a container when it
    // is inflated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RevoxFriendListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while false keeps
    // the root detached so bind receives the root itself; attaching happens below only when asked.
    View root = inflater.inflate(R.layout.revox_friend_list, parent, false);
    // attachToParent true with a null parent fails at addView with a NullPointerException; the
    // one-argument inflate avoids this by passing false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RevoxFriendListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id naming the view that
    // was not found. When several are missing, only the first in this order is reported: with the
    // broadcast switch absent, the break after its lookup fires while id still holds
    // R.id.fl_broadcast_checkbox.
    missingId: {
      id = R.id.fl_bchatButton;
      // findChildViewById searches the children of rootView and their subtrees, so a view is found
      // at any depth but never the root itself.
      Button flBchatButton = ViewBindings.findChildViewById(rootView, id);
      if (flBchatButton == null) {
        break missingId;
      }

      id = R.id.fl_broadcast_checkbox;
      Switch flBroadcastCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (flBroadcastCheckbox == null) {
        break missingId;
      }

      id = R.id.fl_broadcast_layout;
      LinearLayout flBroadcastLayout = ViewBindings.findChildViewById(rootView, id);
      if (flBroadcastLayout == null) {
        break missingId;
      }

      id = R.id.fl_broadcast_overlay;
      View flBroadcastOverlay = ViewBindings.findChildViewById(rootView, id);
      if (flBroadcastOverlay == null) {
        break missingId;
      }

      // The container is the root, which findChildViewById would not return, so it is cast from
      // the argument; a root that is not a RelativeLayout fails here with ClassCastException.
      RelativeLayout flListContainer = (RelativeLayout) rootView;

      id = R.id.fl_participantsLinearLayout;
      LinearLayout flParticipantsLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (flParticipantsLinearLayout == null) {
        break missingId;
      }

      id = R.id.fl_participantsScrollView;
      HorizontalScrollView flParticipantsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (flParticipantsScrollView == null) {
        break missingId;
      }

      id = R.id.fl_voxButton;
      Button flVoxButton = ViewBindings.findChildViewById(rootView, id);
      if (flVoxButton == null) {
        break missingId;
      }

      // A framework id, not an app id, so the ListView in the layout must be declared with
      // @android:id/list.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new RevoxFriendListBinding((RelativeLayout) rootView, flBchatButton,
          flBroadcastCheckbox, flBroadcastLayout, flBroadcastOverlay, flListContainer,
          flParticipantsLinearLayout, flParticipantsScrollView, flVoxButton, list);
    }
    // getResourceName turns the int id into its package:id/name form for the message; this line is
    // reached only through a break, so id is always the id of a required view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
