/*
 * Wraps the root of the activity_notification_quick_reply layout and resolves its child views
 * once. bind collects four scrims and the toolbar as optional views and six text, input, button
 * and container views as required. It throws with the first missing required id. inflate builds
 * the layout and hands its root to bind, and getRoot returns that root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * A view binding class for the layout file {@code activity_notification_quick_reply.xml}
 *
 * It references all IDed views.
 */
public final class ActivityNotificationQuickReplyBinding implements ViewBinding {
  /**
   * Typed as a plain View, so a root of any view type binds without a cast.
   */
  @NonNull
  private final View rootView;

  /**
   * The scrim and toolbar fields are nullable and hold null whenever the layout lacks the matching
   * id.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final TextView nqrOpenLanvodex;

  @NonNull
  public final EditText nqrReplyTextmsg;

  @NonNull
  public final ImageButton nqrTextmsgSendButton;

  @NonNull
  public final FrameLayout qnrMessagePreviewContainer;

  @NonNull
  public final TextView qnrMsgFrom;

  @NonNull
  public final TextView qnrVoxBack;

  @Nullable
  public final Toolbar toolbar;

  private ActivityNotificationQuickReplyBinding(@NonNull View rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @Nullable View maLeftScrim, @Nullable View maRightScrim, @NonNull TextView nqrOpenLanvodex,
      @NonNull EditText nqrReplyTextmsg, @NonNull ImageButton nqrTextmsgSendButton,
      @NonNull FrameLayout qnrMessagePreviewContainer, @NonNull TextView qnrMsgFrom,
      @NonNull TextView qnrVoxBack, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.nqrOpenLanvodex = nqrOpenLanvodex;
    this.nqrReplyTextmsg = nqrReplyTextmsg;
    this.nqrTextmsgSendButton = nqrTextmsgSendButton;
    this.qnrMessagePreviewContainer = qnrMessagePreviewContainer;
    this.qnrMsgFrom = qnrMsgFrom;
    this.qnrVoxBack = qnrVoxBack;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotificationQuickReplyBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotificationQuickReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always passed false, and parent only provides layout params; attaching is
    // done below, so attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_notification_quick_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotificationQuickReplyBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id in id; a required view that is null breaks out of this
    // block, and the code after it turns id into a resource name for the exception message.
    missingId: {
      id = R.id.cdl_gesture_bar_scrim;
      // The four optional lookups come first and never break, so an absent scrim cannot cause a
      // failure.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_left_scrim;
      View maLeftScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_right_scrim;
      View maRightScrim = ViewBindings.findChildViewById(rootView, id);

      // Required views are checked in order, so only the first missing one is reported; if both
      // qnr_msg_from and qnr_vox_back are absent, the message names qnr_msg_from.
      id = R.id.nqr_open_lanvodex;
      TextView nqrOpenLanvodex = ViewBindings.findChildViewById(rootView, id);
      if (nqrOpenLanvodex == null) {
        break missingId;
      }

      id = R.id.nqr_reply_textmsg;
      EditText nqrReplyTextmsg = ViewBindings.findChildViewById(rootView, id);
      if (nqrReplyTextmsg == null) {
        break missingId;
      }

      id = R.id.nqr_textmsg_send_button;
      ImageButton nqrTextmsgSendButton = ViewBindings.findChildViewById(rootView, id);
      if (nqrTextmsgSendButton == null) {
        break missingId;
      }

      id = R.id.qnr_message_preview_container;
      FrameLayout qnrMessagePreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (qnrMessagePreviewContainer == null) {
        break missingId;
      }

      id = R.id.qnr_msg_from;
      TextView qnrMsgFrom = ViewBindings.findChildViewById(rootView, id);
      if (qnrMsgFrom == null) {
        break missingId;
      }

      id = R.id.qnr_vox_back;
      TextView qnrVoxBack = ViewBindings.findChildViewById(rootView, id);
      if (qnrVoxBack == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Optional like the scrims, so toolbar may be null in the finished binding.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      // No cast is needed because rootView is stored as a plain View.
      return new ActivityNotificationQuickReplyBinding(rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, maLeftScrim, maRightScrim, nqrOpenLanvodex, nqrReplyTextmsg,
          nqrTextmsgSendButton, qnrMessagePreviewContainer, qnrMsgFrom, qnrVoxBack, toolbar);
    }
    // getResourceName gives the full resource name of the failing id, which the exception message
    // includes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
