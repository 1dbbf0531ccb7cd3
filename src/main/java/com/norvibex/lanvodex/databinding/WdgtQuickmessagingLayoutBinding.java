/*
 * Binds the quick-messaging layout, whose root is a RelativeLayout, to 22 child views: text views,
 * images, nested RelativeLayout containers, a Button and an EditText. Callers reach an instance
 * only through inflate or bind, because the constructor is private. inflate builds
 * R.layout.wdgt_quickmessaging_layout, attaches it to parent only on request, and passes the root
 * to bind. bind finds each child in a fixed order and stops at the first one that is absent. It
 * returns a binding only when all 22 are found, so every public field of an instance refers to a
 * live view, and the fields are final, so they never change afterwards.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WdgtQuickmessagingLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cdlBody;

  @NonNull
  public final RelativeLayout cdlBubble;

  @NonNull
  public final TextView cdlFrom;

  @NonNull
  public final ImageView cdlLocation;

  @NonNull
  public final TextView cdlLocationText;

  @NonNull
  public final ImageView cdlProfileFrame;

  @NonNull
  public final ImageView cdlProfileImage;

  @NonNull
  public final RelativeLayout cdlRelativeLayout;

  @NonNull
  public final ImageView cdlRevoxIcon;

  @NonNull
  public final TextView cdlRevoxText;

  @NonNull
  public final Button cdlSendButton;

  @NonNull
  public final EditText cdlTextField;

  @NonNull
  public final TextView cdlTimestamp;

  @NonNull
  public final ImageView cdlUlDlStatus;

  @NonNull
  public final TextView cdlUlDlText;

  @NonNull
  public final ImageView cdlUnreadDot;

  @NonNull
  public final TextView wdgtConvoSubject;

  @NonNull
  public final ImageView wdgtImgClose;

  @NonNull
  public final ImageView wdgtImgIcon;

  @NonNull
  public final RelativeLayout wdgtLytButtonContainer;

  @NonNull
  public final RelativeLayout wdgtLytHeader;

  @NonNull
  public final RelativeLayout wdgtLytTxtMsgContainer;

  /**
   * Called only from bind, after every lookup has succeeded. The argument order must match the
   * order of the call at the end of bind, because several neighbouring parameters share a type and
   * a swap would not be caught by the compiler.
   */
  private WdgtQuickmessagingLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView cdlBody, @NonNull RelativeLayout cdlBubble, @NonNull TextView cdlFrom,
      @NonNull ImageView cdlLocation, @NonNull TextView cdlLocationText,
      @NonNull ImageView cdlProfileFrame, @NonNull ImageView cdlProfileImage,
      @NonNull RelativeLayout cdlRelativeLayout, @NonNull ImageView cdlRevoxIcon,
      @NonNull TextView cdlRevoxText, @NonNull Button cdlSendButton, @NonNull EditText cdlTextField,
      @NonNull TextView cdlTimestamp, @NonNull ImageView cdlUlDlStatus,
      @NonNull TextView cdlUlDlText, @NonNull ImageView cdlUnreadDot,
      @NonNull TextView wdgtConvoSubject, @NonNull ImageView wdgtImgClose,
      @NonNull ImageView wdgtImgIcon, @NonNull RelativeLayout wdgtLytButtonContainer,
      @NonNull RelativeLayout wdgtLytHeader, @NonNull RelativeLayout wdgtLytTxtMsgContainer) {
    this.rootView = rootView;
    this.cdlBody = cdlBody;
    this.cdlBubble = cdlBubble;
    this.cdlFrom = cdlFrom;
    this.cdlLocation = cdlLocation;
    this.cdlLocationText = cdlLocationText;
    this.cdlProfileFrame = cdlProfileFrame;
    this.cdlProfileImage = cdlProfileImage;
    this.cdlRelativeLayout = cdlRelativeLayout;
    this.cdlRevoxIcon = cdlRevoxIcon;
    this.cdlRevoxText = cdlRevoxText;
    this.cdlSendButton = cdlSendButton;
    this.cdlTextField = cdlTextField;
    this.cdlTimestamp = cdlTimestamp;
    this.cdlUlDlStatus = cdlUlDlStatus;
    this.cdlUlDlText = cdlUlDlText;
    this.cdlUnreadDot = cdlUnreadDot;
    this.wdgtConvoSubject = wdgtConvoSubject;
    this.wdgtImgClose = wdgtImgClose;
    this.wdgtImgIcon = wdgtImgIcon;
    this.wdgtLytButtonContainer = wdgtLytButtonContainer;
    this.wdgtLytHeader = wdgtLytHeader;
    this.wdgtLytTxtMsgContainer = wdgtLytTxtMsgContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WdgtQuickmessagingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view detached and without parent LayoutParams. The caller must add getRoot() to a
    // container before it is laid out.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WdgtQuickmessagingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, even when attachToParent is true, so parent is used only to
    // build the root's LayoutParams. The addView below attaches it, and throws
    // NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.wdgt_quickmessaging_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WdgtQuickmessagingLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run top to bottom. Each overwrites id before its search, so at a break id names
      // exactly the view that was not found.
      id = R.id.cdl_body;
      // The match only has to be a TextView or a subclass of it, so an EditText carrying this ID
      // would also be accepted here.
      TextView cdlBody = ViewBindings.findChildViewById(rootView, id);
      if (cdlBody == null) {
        break missingId;
      }

      id = R.id.cdl_bubble;
      RelativeLayout cdlBubble = ViewBindings.findChildViewById(rootView, id);
      if (cdlBubble == null) {
        break missingId;
      }

      id = R.id.cdl_from;
      TextView cdlFrom = ViewBindings.findChildViewById(rootView, id);
      if (cdlFrom == null) {
        break missingId;
      }

      id = R.id.cdl_location;
      ImageView cdlLocation = ViewBindings.findChildViewById(rootView, id);
      if (cdlLocation == null) {
        break missingId;
      }

      id = R.id.cdl_locationText;
      TextView cdlLocationText = ViewBindings.findChildViewById(rootView, id);
      if (cdlLocationText == null) {
        break missingId;
      }

      id = R.id.cdl_profileFrame;
      ImageView cdlProfileFrame = ViewBindings.findChildViewById(rootView, id);
      if (cdlProfileFrame == null) {
        break missingId;
      }

      id = R.id.cdl_profileImage;
      ImageView cdlProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (cdlProfileImage == null) {
        break missingId;
      }

      id = R.id.cdl_relativeLayout;
      RelativeLayout cdlRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (cdlRelativeLayout == null) {
        break missingId;
      }

      id = R.id.cdl_revox_icon;
      ImageView cdlRevoxIcon = ViewBindings.findChildViewById(rootView, id);
      if (cdlRevoxIcon == null) {
        break missingId;
      }

      id = R.id.cdl_revoxText;
      TextView cdlRevoxText = ViewBindings.findChildViewById(rootView, id);
      if (cdlRevoxText == null) {
        break missingId;
      }

      id = R.id.cdl_sendButton;
      // A view with this ID that is not a Button, such as a plain TextView, makes the assignment
      // throw ClassCastException instead of reaching the missing-view report.
      Button cdlSendButton = ViewBindings.findChildViewById(rootView, id);
      if (cdlSendButton == null) {
        break missingId;
      }

      id = R.id.cdl_textField;
      EditText cdlTextField = ViewBindings.findChildViewById(rootView, id);
      if (cdlTextField == null) {
        break missingId;
      }

      id = R.id.cdl_timestamp;
      TextView cdlTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (cdlTimestamp == null) {
        break missingId;
      }

      id = R.id.cdl_ul_dl_status;
      ImageView cdlUlDlStatus = ViewBindings.findChildViewById(rootView, id);
      if (cdlUlDlStatus == null) {
        break missingId;
      }

      id = R.id.cdl_ul_dl_text;
      TextView cdlUlDlText = ViewBindings.findChildViewById(rootView, id);
      if (cdlUlDlText == null) {
        break missingId;
      }

      id = R.id.cdl_unread_dot;
      ImageView cdlUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (cdlUnreadDot == null) {
        break missingId;
      }

      // The seventeenth of 22 lookups. If wdgt_convo_subject is absent, the sixteen cdl_ views
      // before it have already been found, and the five views after it are never searched.
      id = R.id.wdgt_convo_subject;
      TextView wdgtConvoSubject = ViewBindings.findChildViewById(rootView, id);
      if (wdgtConvoSubject == null) {
        break missingId;
      }

      id = R.id.wdgt_img_close;
      ImageView wdgtImgClose = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgClose == null) {
        break missingId;
      }

      id = R.id.wdgt_img_icon;
      ImageView wdgtImgIcon = ViewBindings.findChildViewById(rootView, id);
      if (wdgtImgIcon == null) {
        break missingId;
      }

      id = R.id.wdgt_lyt_button_container;
      RelativeLayout wdgtLytButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (wdgtLytButtonContainer == null) {
        break missingId;
      }

      id = R.id.wdgt_lyt_header;
      RelativeLayout wdgtLytHeader = ViewBindings.findChildViewById(rootView, id);
      if (wdgtLytHeader == null) {
        break missingId;
      }

      id = R.id.wdgt_lyt_txtMsg_container;
      RelativeLayout wdgtLytTxtMsgContainer = ViewBindings.findChildViewById(rootView, id);
      if (wdgtLytTxtMsgContainer == null) {
        break missingId;
      }

      // Reached only when all 22 lookups return non-null. The cast to RelativeLayout throws
      // ClassCastException if the root of the layout is some other type.
      return new WdgtQuickmessagingLayoutBinding((RelativeLayout) rootView, cdlBody, cdlBubble,
          cdlFrom, cdlLocation, cdlLocationText, cdlProfileFrame, cdlProfileImage,
          cdlRelativeLayout, cdlRevoxIcon, cdlRevoxText, cdlSendButton, cdlTextField, cdlTimestamp,
          cdlUlDlStatus, cdlUlDlText, cdlUnreadDot, wdgtConvoSubject, wdgtImgClose, wdgtImgIcon,
          wdgtLytButtonContainer, wdgtLytHeader, wdgtLytTxtMsgContainer);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message, and
    // throws Resources.NotFoundException if the ID is not in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
