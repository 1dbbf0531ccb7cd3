/*
 * Binds the team_profile layout, a ConstraintLayout with a Barrier, a profile image, a
 * description, a member GridView, two empty-state TextViews, a chat button and an included
 * connectivity view. bind resolves the children in order and wraps the included view in its own
 * ConnectivityViewBinding, so callers get typed access to its children. It returns the holder only
 * when every lookup succeeds. The root view is stored twice, as rootView and relativeLayout2, and
 * inflate reaches the same bind step after inflating the layout.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TeamProfileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier1;

  /**
   * A nested binding, not a View; its root is the view found under cdl_connectivity_ref.
   */
  @NonNull
  public final ConnectivityViewBinding cdlConnectivityRef;

  /**
   * The same object as rootView, set from the root without a lookup.
   */
  @NonNull
  public final ConstraintLayout relativeLayout2;

  @NonNull
  public final Button tpChatNowButton;

  @NonNull
  public final TextView tpDesc;

  @NonNull
  public final GridView tpMemberGridView;

  @NonNull
  public final TextView tpNoMemberTextBody;

  @NonNull
  public final TextView tpNoMemberTextHeader;

  @NonNull
  public final ImageView tpProfilePicture;

  private TeamProfileBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier1,
      @NonNull ConnectivityViewBinding cdlConnectivityRef,
      @NonNull ConstraintLayout relativeLayout2, @NonNull Button tpChatNowButton,
      @NonNull TextView tpDesc, @NonNull GridView tpMemberGridView,
      @NonNull TextView tpNoMemberTextBody, @NonNull TextView tpNoMemberTextHeader,
      @NonNull ImageView tpProfilePicture) {
    this.rootView = rootView;
    this.barrier1 = barrier1;
    this.cdlConnectivityRef = cdlConnectivityRef;
    this.relativeLayout2 = relativeLayout2;
    this.tpChatNowButton = tpChatNowButton;
    this.tpDesc = tpDesc;
    this.tpMemberGridView = tpMemberGridView;
    this.tpNoMemberTextBody = tpNoMemberTextBody;
    this.tpNoMemberTextHeader = tpNoMemberTextHeader;
    this.tpProfilePicture = tpProfilePicture;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TeamProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TeamProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so inflate returns the layout root; parent only supplies layout
    // params.
    View root = inflater.inflate(R.layout.team_profile, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TeamProfileBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.barrier1;
      Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
      if (barrier1 == null) {
        break missingId;
      }

      id = R.id.cdl_connectivity_ref;
      // Looked up as a plain View because the nested binding does its own typed lookups.
      View cdlConnectivityRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlConnectivityRef == null) {
        break missingId;
      }
      // Wrapping happens only after the null check above, so the nested bind is never handed null.
      ConnectivityViewBinding binding_cdlConnectivityRef
          = ConnectivityViewBinding.bind(cdlConnectivityRef);

      // The root serves as this field without a lookup or null check. The cast assumes a
      // ConstraintLayout root.
      ConstraintLayout relativeLayout2 = (ConstraintLayout) rootView;

      // Lookups resume after the nested bind in the same fixed order, so among the remaining six
      // the first missing ID is the one reported.
      id = R.id.tp_chatNowButton;
      Button tpChatNowButton = ViewBindings.findChildViewById(rootView, id);
      if (tpChatNowButton == null) {
        break missingId;
      }

      id = R.id.tp_desc;
      TextView tpDesc = ViewBindings.findChildViewById(rootView, id);
      if (tpDesc == null) {
        break missingId;
      }

      id = R.id.tp_memberGridView;
      GridView tpMemberGridView = ViewBindings.findChildViewById(rootView, id);
      if (tpMemberGridView == null) {
        break missingId;
      }

      id = R.id.tp_noMemberTextBody;
      TextView tpNoMemberTextBody = ViewBindings.findChildViewById(rootView, id);
      if (tpNoMemberTextBody == null) {
        break missingId;
      }

      id = R.id.tp_noMemberTextHeader;
      TextView tpNoMemberTextHeader = ViewBindings.findChildViewById(rootView, id);
      if (tpNoMemberTextHeader == null) {
        break missingId;
      }

      id = R.id.tp_profilePicture;
      ImageView tpProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (tpProfilePicture == null) {
        break missingId;
      }

      // Reached only when every lookup found its view.
      return new TeamProfileBinding((ConstraintLayout) rootView, barrier1,
          binding_cdlConnectivityRef, relativeLayout2, tpChatNowButton, tpDesc, tpMemberGridView,
          tpNoMemberTextBody, tpNoMemberTextHeader, tpProfilePicture);
    }
    // id names whichever lookup broke out. For example, it names tp_desc when the chat button
    // exists but the description does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
