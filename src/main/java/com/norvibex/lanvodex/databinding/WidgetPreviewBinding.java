/*
 * Wraps the widget_preview layout in an object whose public fields reference its thirty-four named
 * child views, so callers can reach them without their own id lookups. Either inflate method
 * inflates the layout, optionally adds it to a parent, and hands the root to bind. bind looks up
 * every child id under that root, and all thirty-four are required. If any lookup returns null,
 * bind throws a NullPointerException that names the missing id; otherwise it calls the private
 * constructor, which stores each reference in a final field.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Instances come only from bind, because the constructor is private, so every public field holds a
 * view that was found under the root, and no field can be reassigned afterwards.
 */
public final class WidgetPreviewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as RelativeLayout rather than
   * as a plain View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView vwBodySize;

  @NonNull
  public final ImageView vwCamerabutton;

  @NonNull
  public final ImageView vwChatBubble;

  @NonNull
  public final TextView vwChatTitle;

  @NonNull
  public final TextView vwContentBody;

  @NonNull
  public final RelativeLayout vwFileBubble;

  @NonNull
  public final ImageView vwFileshareIcon;

  @NonNull
  public final ImageView vwLeftArrow;

  @NonNull
  public final ImageView vwMediasetButton;

  @NonNull
  public final TextView vwMsgBody;

  @NonNull
  public final RelativeLayout vwMsgContent;

  @NonNull
  public final TextView vwMsgDuration;

  @NonNull
  public final FrameLayout vwMsgFileContainer;

  @NonNull
  public final ImageView vwMsgImage;

  @NonNull
  public final FrameLayout vwMsgImageContainer;

  @NonNull
  public final TextView vwMsgIsvoxing;

  @NonNull
  public final TextView vwMsgSenderName;

  @NonNull
  public final TextView vwMsgTimeStamp;

  @NonNull
  public final ImageView vwNextMsg;

  @NonNull
  public final ImageButton vwPlaybutton;

  @NonNull
  public final ImageView vwPrevMsg;

  @NonNull
  public final ImageView vwRecordbutton;

  @NonNull
  public final ImageView vwRightArrow;

  @NonNull
  public final ImageView vwSettingsButton;

  @NonNull
  public final ImageView vwSpeakerButton;

  @NonNull
  public final ImageView vwTextbutton;

  @NonNull
  public final ImageView vwUlDlStatus;

  @NonNull
  public final TextView vwUlDlText;

  @NonNull
  public final TextView vwUnreadCount;

  @NonNull
  public final ImageView vwUnreadDot;

  @NonNull
  public final ImageView vwUnreadNocountIcon;

  @NonNull
  public final RelativeLayout wdLytBodycontainer;

  @NonNull
  public final RelativeLayout wdLytButtoncontainer;

  @NonNull
  public final RelativeLayout wdLytHeader;

  /**
   * Takes the root first and then the children in the same order that bind looks them up; each
   * argument is stored as passed, with no check of its own.
   */
  private WidgetPreviewBinding(@NonNull RelativeLayout rootView, @NonNull TextView vwBodySize,
      @NonNull ImageView vwCamerabutton, @NonNull ImageView vwChatBubble,
      @NonNull TextView vwChatTitle, @NonNull TextView vwContentBody,
      @NonNull RelativeLayout vwFileBubble, @NonNull ImageView vwFileshareIcon,
      @NonNull ImageView vwLeftArrow, @NonNull ImageView vwMediasetButton,
      @NonNull TextView vwMsgBody, @NonNull RelativeLayout vwMsgContent,
      @NonNull TextView vwMsgDuration, @NonNull FrameLayout vwMsgFileContainer,
      @NonNull ImageView vwMsgImage, @NonNull FrameLayout vwMsgImageContainer,
      @NonNull TextView vwMsgIsvoxing, @NonNull TextView vwMsgSenderName,
      @NonNull TextView vwMsgTimeStamp, @NonNull ImageView vwNextMsg,
      @NonNull ImageButton vwPlaybutton, @NonNull ImageView vwPrevMsg,
      @NonNull ImageView vwRecordbutton, @NonNull ImageView vwRightArrow,
      @NonNull ImageView vwSettingsButton, @NonNull ImageView vwSpeakerButton,
      @NonNull ImageView vwTextbutton, @NonNull ImageView vwUlDlStatus,
      @NonNull TextView vwUlDlText, @NonNull TextView vwUnreadCount,
      @NonNull ImageView vwUnreadDot, @NonNull ImageView vwUnreadNocountIcon,
      @NonNull RelativeLayout wdLytBodycontainer, @NonNull RelativeLayout wdLytButtoncontainer,
      @NonNull RelativeLayout wdLytHeader) {
    this.rootView = rootView;
    this.vwBodySize = vwBodySize;
    this.vwCamerabutton = vwCamerabutton;
    this.vwChatBubble = vwChatBubble;
    this.vwChatTitle = vwChatTitle;
    this.vwContentBody = vwContentBody;
    this.vwFileBubble = vwFileBubble;
    this.vwFileshareIcon = vwFileshareIcon;
    this.vwLeftArrow = vwLeftArrow;
    this.vwMediasetButton = vwMediasetButton;
    this.vwMsgBody = vwMsgBody;
    this.vwMsgContent = vwMsgContent;
    this.vwMsgDuration = vwMsgDuration;
    this.vwMsgFileContainer = vwMsgFileContainer;
    this.vwMsgImage = vwMsgImage;
    this.vwMsgImageContainer = vwMsgImageContainer;
    this.vwMsgIsvoxing = vwMsgIsvoxing;
    this.vwMsgSenderName = vwMsgSenderName;
    this.vwMsgTimeStamp = vwMsgTimeStamp;
    this.vwNextMsg = vwNextMsg;
    this.vwPlaybutton = vwPlaybutton;
    this.vwPrevMsg = vwPrevMsg;
    this.vwRecordbutton = vwRecordbutton;
    this.vwRightArrow = vwRightArrow;
    this.vwSettingsButton = vwSettingsButton;
    this.vwSpeakerButton = vwSpeakerButton;
    this.vwTextbutton = vwTextbutton;
    this.vwUlDlStatus = vwUlDlStatus;
    this.vwUlDlText = vwUlDlText;
    this.vwUnreadCount = vwUnreadCount;
    this.vwUnreadDot = vwUnreadDot;
    this.vwUnreadNocountIcon = vwUnreadNocountIcon;
    this.wdLytBodycontainer = wdLytBodycontainer;
    this.wdLytButtoncontainer = wdLytButtoncontainer;
    this.wdLytHeader = wdLytHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view object that was passed to bind, so adding it to or removing it from a
    // hierarchy affects this binding's views.
    return rootView;
  }

  @NonNull
  public static WidgetPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the inflater has no parent to build LayoutParams for the root,
    // so the root's layout attributes take effect only once the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies LayoutParams and the call
    // returns the inflated root itself; passing true would return the parent instead, and bind
    // would then search the wrong view.
    View root = inflater.inflate(R.layout.widget_preview, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent, the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so if a view is missing, the exception is thrown
    // while the root already sits in the parent.
    return bind(root);
  }

  /**
   * findChildViewById searches each direct child of rootView and that child's descendants, but
   * never rootView itself. If rootView is not a ViewGroup, every lookup returns null, so the first
   * check fails and bind throws for vw_body_size. The cast of rootView to RelativeLayout happens
   * only after all thirty-four lookups succeed.
   */
  @NonNull
  public static WidgetPreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // A break skips the return and lands on the throw, with id still holding the value set just
    // before the failed lookup. Example: if vw_chat_title is absent, the first three views are
    // found and discarded, and id equals R.id.vw_chat_title when the exception is built.
    missingId: {
      // Lookups run in alphabetical order of id name, not layout order, so when several views are
      // missing, the message reports the alphabetically first one.
      id = R.id.vw_body_size;
      // The lookup's result type comes from the assignment target, so a view of an unrelated class
      // under this id raises ClassCastException here instead of the missing-view error. If two
      // children carry the same id, the one under the earlier child wins.
      TextView vwBodySize = ViewBindings.findChildViewById(rootView, id);
      if (vwBodySize == null) {
        break missingId;
      }

      id = R.id.vw_camerabutton;
      ImageView vwCamerabutton = ViewBindings.findChildViewById(rootView, id);
      if (vwCamerabutton == null) {
        break missingId;
      }

      id = R.id.vw_chat_bubble;
      ImageView vwChatBubble = ViewBindings.findChildViewById(rootView, id);
      if (vwChatBubble == null) {
        break missingId;
      }

      id = R.id.vw_chat_title;
      TextView vwChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (vwChatTitle == null) {
        break missingId;
      }

      id = R.id.vw_content_body;
      TextView vwContentBody = ViewBindings.findChildViewById(rootView, id);
      if (vwContentBody == null) {
        break missingId;
      }

      id = R.id.vw_file_bubble;
      RelativeLayout vwFileBubble = ViewBindings.findChildViewById(rootView, id);
      if (vwFileBubble == null) {
        break missingId;
      }

      id = R.id.vw_fileshare_icon;
      ImageView vwFileshareIcon = ViewBindings.findChildViewById(rootView, id);
      if (vwFileshareIcon == null) {
        break missingId;
      }

      id = R.id.vw_left_arrow;
      ImageView vwLeftArrow = ViewBindings.findChildViewById(rootView, id);
      if (vwLeftArrow == null) {
        break missingId;
      }

      id = R.id.vw_mediaset_button;
      ImageView vwMediasetButton = ViewBindings.findChildViewById(rootView, id);
      if (vwMediasetButton == null) {
        break missingId;
      }

      id = R.id.vw_msg_body;
      TextView vwMsgBody = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgBody == null) {
        break missingId;
      }

      id = R.id.vw_msg_content;
      RelativeLayout vwMsgContent = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgContent == null) {
        break missingId;
      }

      id = R.id.vw_msg_duration;
      TextView vwMsgDuration = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgDuration == null) {
        break missingId;
      }

      id = R.id.vw_msg_file_container;
      FrameLayout vwMsgFileContainer = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgFileContainer == null) {
        break missingId;
      }

      id = R.id.vw_msg_image;
      ImageView vwMsgImage = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgImage == null) {
        break missingId;
      }

      id = R.id.vw_msg_image_container;
      FrameLayout vwMsgImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgImageContainer == null) {
        break missingId;
      }

      id = R.id.vw_msg_isvoxing;
      TextView vwMsgIsvoxing = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgIsvoxing == null) {
        break missingId;
      }

      id = R.id.vw_msg_senderName;
      TextView vwMsgSenderName = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgSenderName == null) {
        break missingId;
      }

      id = R.id.vw_msg_timeStamp;
      TextView vwMsgTimeStamp = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgTimeStamp == null) {
        break missingId;
      }

      id = R.id.vw_next_msg;
      ImageView vwNextMsg = ViewBindings.findChildViewById(rootView, id);
      if (vwNextMsg == null) {
        break missingId;
      }

      // Typed as ImageButton, so a plain ImageView carrying vw_playbutton would fail the cast even
      // though the image-typed fields around it accept ImageView.
      id = R.id.vw_playbutton;
      ImageButton vwPlaybutton = ViewBindings.findChildViewById(rootView, id);
      if (vwPlaybutton == null) {
        break missingId;
      }

      id = R.id.vw_prev_msg;
      ImageView vwPrevMsg = ViewBindings.findChildViewById(rootView, id);
      if (vwPrevMsg == null) {
        break missingId;
      }

      id = R.id.vw_recordbutton;
      ImageView vwRecordbutton = ViewBindings.findChildViewById(rootView, id);
      if (vwRecordbutton == null) {
        break missingId;
      }

      id = R.id.vw_right_arrow;
      ImageView vwRightArrow = ViewBindings.findChildViewById(rootView, id);
      if (vwRightArrow == null) {
        break missingId;
      }

      id = R.id.vw_settings_button;
      ImageView vwSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (vwSettingsButton == null) {
        break missingId;
      }

      id = R.id.vw_speaker_button;
      ImageView vwSpeakerButton = ViewBindings.findChildViewById(rootView, id);
      if (vwSpeakerButton == null) {
        break missingId;
      }

      id = R.id.vw_textbutton;
      ImageView vwTextbutton = ViewBindings.findChildViewById(rootView, id);
      if (vwTextbutton == null) {
        break missingId;
      }

      id = R.id.vw_ul_dl_status;
      ImageView vwUlDlStatus = ViewBindings.findChildViewById(rootView, id);
      if (vwUlDlStatus == null) {
        break missingId;
      }

      id = R.id.vw_ul_dl_text;
      TextView vwUlDlText = ViewBindings.findChildViewById(rootView, id);
      if (vwUlDlText == null) {
        break missingId;
      }

      id = R.id.vw_unread_count;
      TextView vwUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (vwUnreadCount == null) {
        break missingId;
      }

      id = R.id.vw_unread_dot;
      ImageView vwUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (vwUnreadDot == null) {
        break missingId;
      }

      id = R.id.vw_unread_nocount_icon;
      ImageView vwUnreadNocountIcon = ViewBindings.findChildViewById(rootView, id);
      if (vwUnreadNocountIcon == null) {
        break missingId;
      }

      id = R.id.wd_lyt_bodycontainer;
      RelativeLayout wdLytBodycontainer = ViewBindings.findChildViewById(rootView, id);
      if (wdLytBodycontainer == null) {
        break missingId;
      }

      id = R.id.wd_lyt_buttoncontainer;
      RelativeLayout wdLytButtoncontainer = ViewBindings.findChildViewById(rootView, id);
      if (wdLytButtoncontainer == null) {
        break missingId;
      }

      // This is the last required lookup; once it passes, every local above is known to be
      // non-null, and control reaches the only constructor call.
      id = R.id.wd_lyt_header;
      RelativeLayout wdLytHeader = ViewBindings.findChildViewById(rootView, id);
      if (wdLytHeader == null) {
        break missingId;
      }

      // Assumes the layout's root is a RelativeLayout; any other root class throws
      // ClassCastException at this point, after all the child lookups have already succeeded.
      return new WidgetPreviewBinding((RelativeLayout) rootView, vwBodySize, vwCamerabutton,
          vwChatBubble, vwChatTitle, vwContentBody, vwFileBubble, vwFileshareIcon, vwLeftArrow,
          vwMediasetButton, vwMsgBody, vwMsgContent, vwMsgDuration, vwMsgFileContainer, vwMsgImage,
          vwMsgImageContainer, vwMsgIsvoxing, vwMsgSenderName, vwMsgTimeStamp, vwNextMsg,
          vwPlaybutton, vwPrevMsg, vwRecordbutton, vwRightArrow, vwSettingsButton, vwSpeakerButton,
          vwTextbutton, vwUlDlStatus, vwUlDlText, vwUnreadCount, vwUnreadDot, vwUnreadNocountIcon,
          wdLytBodycontainer, wdLytButtoncontainer, wdLytHeader);
    }
    // getResourceName yields the full "package:type/entry" name, e.g.
    // "com.norvibex.lanvodex:id/vw_body_size", which is more readable in a crash report than the raw
    // int.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a catch for that type also catches a layout that lacks a
    // required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
