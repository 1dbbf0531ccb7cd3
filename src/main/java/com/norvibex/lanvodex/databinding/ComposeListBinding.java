/*
 * Holds direct references to the views of the compose_list layout so callers can reach them
 * without repeated lookups. Either inflate method builds the view tree and hands its root to bind.
 * bind looks up each child by id in a fixed order and stores it in a final field of a new
 * instance. Most children are required: the first one not found stops the lookups and raises a
 * NullPointerException naming its id. Six are optional and stay null when absent, and mainContent
 * is the root itself rather than a child.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.norvibex.lanvodex.R;

/**
 * The root is typed as a plain View, so getRoot gives callers no layout-specific methods.
 */
public final class ComposeListBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View Divider;

  @NonNull
  public final View Divider2;

  @NonNull
  public final View Divider3;

  @NonNull
  public final TextView actionDone;

  /**
   * Nullable because bind never checks it, so callers must test for null before use; the same
   * holds for the two cdl scrims, inputContainer and the two ma scrims.
   */
  @Nullable
  public final AppBarLayout appbar;

  @NonNull
  public final ImageView broadcastChatIcon;

  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final EditText fclContactsInput;

  @NonNull
  public final Button fclTalkButton;

  @NonNull
  public final FrameLayout fclTalkButtonLayout;

  @NonNull
  public final TextView fclToLabel;

  @NonNull
  public final ImageView fclLanvodexProIcon;

  @NonNull
  public final FrameLayout friendsContactListFragment;

  @NonNull
  public final ImageView grpChatIcon;

  @Nullable
  public final LinearLayout inputContainer;

  @NonNull
  public final LinearLayout layoutCtBroadcastChat;

  @NonNull
  public final LinearLayout layoutCtGrpChat;

  @NonNull
  public final LinearLayout layoutCtPrivateChat;

  @NonNull
  public final LinearLayout layoutCtPrivateGroupChat;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  /**
   * Always the same object as the root, since bind assigns rootView here instead of searching for
   * it.
   */
  @NonNull
  public final View mainContent;

  @NonNull
  public final ImageView privateChatIcon;

  @NonNull
  public final ImageView privateGroupChatIcon;

  @NonNull
  public final View searchDivider;

  @NonNull
  public final RelativeLayout stateChangerLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextSwitcher toolbarTitle;

  /**
   * Private, so bind is the only way to get an instance; each argument is stored unchanged, and
   * the parameter order must match the call in bind exactly.
   */
  private ComposeListBinding(@NonNull View rootView, @NonNull View Divider,
      @NonNull View Divider2, @NonNull View Divider3, @NonNull TextView actionDone,
      @Nullable AppBarLayout appbar, @NonNull ImageView broadcastChatIcon,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull EditText fclContactsInput, @NonNull Button fclTalkButton,
      @NonNull FrameLayout fclTalkButtonLayout, @NonNull TextView fclToLabel,
      @NonNull ImageView fclLanvodexProIcon, @NonNull FrameLayout friendsContactListFragment,
      @NonNull ImageView grpChatIcon, @Nullable LinearLayout inputContainer,
      @NonNull LinearLayout layoutCtBroadcastChat, @NonNull LinearLayout layoutCtGrpChat,
      @NonNull LinearLayout layoutCtPrivateChat, @NonNull LinearLayout layoutCtPrivateGroupChat,
      @Nullable View maLeftScrim, @Nullable View maRightScrim, @NonNull View mainContent,
      @NonNull ImageView privateChatIcon, @NonNull ImageView privateGroupChatIcon,
      @NonNull View searchDivider, @NonNull RelativeLayout stateChangerLayout,
      @NonNull Toolbar toolbar, @NonNull TextSwitcher toolbarTitle) {
    this.rootView = rootView;
    this.Divider = Divider;
    this.Divider2 = Divider2;
    this.Divider3 = Divider3;
    this.actionDone = actionDone;
    this.appbar = appbar;
    this.broadcastChatIcon = broadcastChatIcon;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.fclContactsInput = fclContactsInput;
    this.fclTalkButton = fclTalkButton;
    this.fclTalkButtonLayout = fclTalkButtonLayout;
    this.fclToLabel = fclToLabel;
    this.fclLanvodexProIcon = fclLanvodexProIcon;
    this.friendsContactListFragment = friendsContactListFragment;
    this.grpChatIcon = grpChatIcon;
    this.inputContainer = inputContainer;
    this.layoutCtBroadcastChat = layoutCtBroadcastChat;
    this.layoutCtGrpChat = layoutCtGrpChat;
    this.layoutCtPrivateChat = layoutCtPrivateChat;
    this.layoutCtPrivateGroupChat = layoutCtPrivateGroupChat;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.mainContent = mainContent;
    this.privateChatIcon = privateChatIcon;
    this.privateGroupChatIcon = privateGroupChatIcon;
    this.searchDivider = searchDivider;
    this.stateChangerLayout = stateChangerLayout;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  /**
   * Returns the view that bind received, which is also the view inflate attaches to a parent.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container until the caller
   * adds it somewhere.
   */
  @NonNull
  public static ComposeListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComposeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while still letting it build layout params
    // for the given parent; attaching happens separately below so bind always receives the
    // layout's root rather than the parent.
    View root = inflater.inflate(R.layout.compose_list, parent, false);
    // parent must be non-null whenever attachToParent is true, or this addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComposeListBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup so the code after the block can name whichever view
    // was missing.
    int id;
    // Each break leaves the block at the first absent required view and skips the rest; reaching
    // the return means every required view was found. Because lookups run in the order below, when
    // several are absent the earliest one here is the one reported.
    missingId: {
      id = R.id._divider;
      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id.
      View Divider = ViewBindings.findChildViewById(rootView, id);
      if (Divider == null) {
        break missingId;
      }

      id = R.id._divider2;
      View Divider2 = ViewBindings.findChildViewById(rootView, id);
      if (Divider2 == null) {
        break missingId;
      }

      id = R.id._divider3;
      View Divider3 = ViewBindings.findChildViewById(rootView, id);
      if (Divider3 == null) {
        break missingId;
      }

      id = R.id.action_done;
      TextView actionDone = ViewBindings.findChildViewById(rootView, id);
      if (actionDone == null) {
        break missingId;
      }

      // No null check: appbar is optional, and a missing one is passed on as null.
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.broadcast_chat_icon;
      ImageView broadcastChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (broadcastChatIcon == null) {
        break missingId;
      }

      id = R.id.cdl_gesture_bar_scrim;
      // Optional like appbar, as is the status bar scrim below; a null result is kept and no break
      // happens.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fcl_contacts_input;
      EditText fclContactsInput = ViewBindings.findChildViewById(rootView, id);
      if (fclContactsInput == null) {
        break missingId;
      }

      id = R.id.fcl_talk_button;
      Button fclTalkButton = ViewBindings.findChildViewById(rootView, id);
      if (fclTalkButton == null) {
        break missingId;
      }

      id = R.id.fcl_talk_button_layout;
      FrameLayout fclTalkButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (fclTalkButtonLayout == null) {
        break missingId;
      }

      id = R.id.fcl_to_label;
      TextView fclToLabel = ViewBindings.findChildViewById(rootView, id);
      if (fclToLabel == null) {
        break missingId;
      }

      id = R.id.fcl_lanvodexProIcon;
      ImageView fclLanvodexProIcon = ViewBindings.findChildViewById(rootView, id);
      if (fclLanvodexProIcon == null) {
        break missingId;
      }

      id = R.id.friends_contact_list_fragment;
      FrameLayout friendsContactListFragment = ViewBindings.findChildViewById(rootView, id);
      if (friendsContactListFragment == null) {
        break missingId;
      }

      id = R.id.grp_chat_icon;
      ImageView grpChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (grpChatIcon == null) {
        break missingId;
      }

      id = R.id.input_container;
      // Optional; a null result here does not stop the remaining lookups.
      LinearLayout inputContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.layout_ct_broadcast_chat;
      LinearLayout layoutCtBroadcastChat = ViewBindings.findChildViewById(rootView, id);
      if (layoutCtBroadcastChat == null) {
        break missingId;
      }

      id = R.id.layout_ct_grp_chat;
      LinearLayout layoutCtGrpChat = ViewBindings.findChildViewById(rootView, id);
      if (layoutCtGrpChat == null) {
        break missingId;
      }

      id = R.id.layout_ct_private_chat;
      LinearLayout layoutCtPrivateChat = ViewBindings.findChildViewById(rootView, id);
      if (layoutCtPrivateChat == null) {
        break missingId;
      }

      id = R.id.layout_ct_private_group_chat;
      LinearLayout layoutCtPrivateGroupChat = ViewBindings.findChildViewById(rootView, id);
      if (layoutCtPrivateGroupChat == null) {
        break missingId;
      }

      id = R.id.ma_left_scrim;
      // Both ma scrims are optional and may reach the constructor as null.
      View maLeftScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_right_scrim;
      View maRightScrim = ViewBindings.findChildViewById(rootView, id);

      // Not looked up: the root itself serves as mainContent, so it can never be missing.
      View mainContent = rootView;

      id = R.id.private_chat_icon;
      ImageView privateChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (privateChatIcon == null) {
        break missingId;
      }

      id = R.id.private_group_chat_icon;
      ImageView privateGroupChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (privateGroupChatIcon == null) {
        break missingId;
      }

      id = R.id.search_divider;
      View searchDivider = ViewBindings.findChildViewById(rootView, id);
      if (searchDivider == null) {
        break missingId;
      }

      id = R.id.state_changer_layout;
      RelativeLayout stateChangerLayout = ViewBindings.findChildViewById(rootView, id);
      if (stateChangerLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextSwitcher toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // Only reached when all required lookups succeeded; the optional views may still be null
      // here.
      return new ComposeListBinding(rootView, Divider, Divider2, Divider3, actionDone, appbar,
          broadcastChatIcon, cdlGestureBarScrim, cdlStatusBarScrim, fclContactsInput,
          fclTalkButton, fclTalkButtonLayout, fclToLabel, fclLanvodexProIcon,
          friendsContactListFragment, grpChatIcon, inputContainer, layoutCtBroadcastChat,
          layoutCtGrpChat, layoutCtPrivateChat, layoutCtPrivateGroupChat, maLeftScrim, maRightScrim,
          mainContent, privateChatIcon, privateGroupChatIcon, searchDivider, stateChangerLayout,
          toolbar, toolbarTitle);
    }
    // Turns the id left by the failed lookup into its resource name, a string of the form
    // package:id/entry, for example ending in id/toolbar if the toolbar was the first view not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is signalled with an unchecked NullPointerException, so callers of inflate or bind
    // get a crash unless they catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
