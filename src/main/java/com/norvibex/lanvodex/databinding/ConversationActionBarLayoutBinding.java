/*
 * Binds the conversation_action_bar_layout tree into one object of typed references: the talk and
 * send buttons, a wave animation view, several FrameLayout containers and four nested bindings for
 * included sub-layouts. inflate creates the tree and always ends in bind, which resolves each id
 * in a fixed order and stops at the first one that is absent. For an included sub-layout, bind
 * first finds its root View and then calls that sub-layout's own bind. The result therefore holds
 * binding objects for those sub-layouts, not raw views. Every reference is captured once in a
 * final field and is never looked up again.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

public final class ConversationActionBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout barsLayout;

  @NonNull
  public final FrameLayout barsLayoutAll;

  @NonNull
  public final FrameLayout cdlEmojicons;

  /**
   * Holds the binding built from the view under cdl_live_counter_ref rather than that view. Reach
   * the included bar's views through this object.
   */
  @NonNull
  public final CdlLiveCounterBarBinding cdlLiveCounterRef;

  @NonNull
  public final CdlPlaybackBarBinding cdlPlaybackRef;

  @NonNull
  public final FloatingActionButton cdlSendButton;

  @NonNull
  public final CdlTalkTextBarLeftBinding cdlTalkTextBarLeftRef;

  @NonNull
  public final CdlTalkTextBarRightBinding cdlTalkTextBarRightRef;

  @NonNull
  public final FrameLayout replyToMessage;

  @NonNull
  public final FrameLayout stagedAttachmentContainer;

  @NonNull
  public final FloatingActionButton ttbTalkButton;

  @NonNull
  public final WaveAnimationView wavesView;

  /**
   * Instances come only from bind, which reaches this call only after every argument was found
   * non-null.
   */
  private ConversationActionBarLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout barsLayout, @NonNull FrameLayout barsLayoutAll,
      @NonNull FrameLayout cdlEmojicons, @NonNull CdlLiveCounterBarBinding cdlLiveCounterRef,
      @NonNull CdlPlaybackBarBinding cdlPlaybackRef,
      @NonNull FloatingActionButton cdlSendButton,
      @NonNull CdlTalkTextBarLeftBinding cdlTalkTextBarLeftRef,
      @NonNull CdlTalkTextBarRightBinding cdlTalkTextBarRightRef,
      @NonNull FrameLayout replyToMessage, @NonNull FrameLayout stagedAttachmentContainer,
      @NonNull FloatingActionButton ttbTalkButton, @NonNull WaveAnimationView wavesView) {
    this.rootView = rootView;
    this.barsLayout = barsLayout;
    this.barsLayoutAll = barsLayoutAll;
    this.cdlEmojicons = cdlEmojicons;
    this.cdlLiveCounterRef = cdlLiveCounterRef;
    this.cdlPlaybackRef = cdlPlaybackRef;
    this.cdlSendButton = cdlSendButton;
    this.cdlTalkTextBarLeftRef = cdlTalkTextBarLeftRef;
    this.cdlTalkTextBarRightRef = cdlTalkTextBarRightRef;
    this.replyToMessage = replyToMessage;
    this.stagedAttachmentContainer = stagedAttachmentContainer;
    this.ttbTalkButton = ttbTalkButton;
    this.wavesView = wavesView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching. The caller places getRoot() into a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationActionBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so the returned root is always this
    // layout's own root and not the parent. That is the view bind expects. A true attachToParent
    // requires a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.conversation_action_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationActionBarLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this order, so when several ids are absent the exception names the earliest
      // one. For example, with both bars_layout_all and waves_view missing, it reports
      // bars_layout_all.
      id = R.id.bars_layout;
      FrameLayout barsLayout = ViewBindings.findChildViewById(rootView, id);
      if (barsLayout == null) {
        break missingId;
      }

      id = R.id.bars_layout_all;
      FrameLayout barsLayoutAll = ViewBindings.findChildViewById(rootView, id);
      if (barsLayoutAll == null) {
        break missingId;
      }

      id = R.id.cdl_emojicons;
      FrameLayout cdlEmojicons = ViewBindings.findChildViewById(rootView, id);
      if (cdlEmojicons == null) {
        break missingId;
      }

      id = R.id.cdl_live_counter_ref;
      View cdlLiveCounterRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlLiveCounterRef == null) {
        break missingId;
      }
      // The included view goes to the child binding before the next lookup. Anything that child
      // bind throws leaves this method before cdl_playback_ref and the later ids are checked.
      CdlLiveCounterBarBinding binding_cdlLiveCounterRef = CdlLiveCounterBarBinding.bind(cdlLiveCounterRef);

      id = R.id.cdl_playback_ref;
      View cdlPlaybackRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlPlaybackRef == null) {
        break missingId;
      }
      CdlPlaybackBarBinding binding_cdlPlaybackRef = CdlPlaybackBarBinding.bind(cdlPlaybackRef);

      id = R.id.cdl_sendButton;
      FloatingActionButton cdlSendButton = ViewBindings.findChildViewById(rootView, id);
      if (cdlSendButton == null) {
        break missingId;
      }

      id = R.id.cdl_talk_text_bar_left_ref;
      View cdlTalkTextBarLeftRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlTalkTextBarLeftRef == null) {
        break missingId;
      }
      // The left and right talk-text bars are separate included layouts, each with its own id and
      // binding type. Both are required.
      CdlTalkTextBarLeftBinding binding_cdlTalkTextBarLeftRef = CdlTalkTextBarLeftBinding.bind(cdlTalkTextBarLeftRef);

      id = R.id.cdl_talk_text_bar_right_ref;
      View cdlTalkTextBarRightRef = ViewBindings.findChildViewById(rootView, id);
      if (cdlTalkTextBarRightRef == null) {
        break missingId;
      }
      CdlTalkTextBarRightBinding binding_cdlTalkTextBarRightRef = CdlTalkTextBarRightBinding.bind(cdlTalkTextBarRightRef);

      id = R.id.reply_to_message;
      FrameLayout replyToMessage = ViewBindings.findChildViewById(rootView, id);
      if (replyToMessage == null) {
        break missingId;
      }

      id = R.id.staged_attachment_container;
      FrameLayout stagedAttachmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (stagedAttachmentContainer == null) {
        break missingId;
      }

      id = R.id.ttb_talkButton;
      FloatingActionButton ttbTalkButton = ViewBindings.findChildViewById(rootView, id);
      if (ttbTalkButton == null) {
        break missingId;
      }

      id = R.id.waves_view;
      WaveAnimationView wavesView = ViewBindings.findChildViewById(rootView, id);
      if (wavesView == null) {
        break missingId;
      }

      // rootView is cast only here, after all lookups. A root that is not a RelativeLayout
      // therefore raises ClassCastException only when every required child was found.
      return new ConversationActionBarLayoutBinding((RelativeLayout) rootView, barsLayout,
          barsLayoutAll, cdlEmojicons, binding_cdlLiveCounterRef, binding_cdlPlaybackRef,
          cdlSendButton, binding_cdlTalkTextBarLeftRef, binding_cdlTalkTextBarRightRef,
          replyToMessage, stagedAttachmentContainer, ttbTalkButton, wavesView);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. The
    // exception type is NullPointerException even though no null was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
