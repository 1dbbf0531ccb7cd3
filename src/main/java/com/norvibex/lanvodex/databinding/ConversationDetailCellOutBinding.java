/*
 * Holds typed references to the views of the conversation_detail_cell_out layout, whose root is a
 * RelativeLayout. inflate builds the layout and hands its root to bind. bind checks each required
 * child in order, wraps the like container as a LikeLayoutBinding, and throws a
 * NullPointerException naming the first missing id. Apart from the root, this class has no
 * barriers, profile image, unread dot, spacer or wave view, so code written for the incoming cell
 * cannot assume those fields.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConversationDetailCellOutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout cdlBubble;

  @NonNull
  public final FrameLayout cdlCell;

  @NonNull
  public final ImageView cdlEncryptionIcon;

  @NonNull
  public final ImageView cdlFav;

  @NonNull
  public final TextView cdlFrom;

  /**
   * Nested binding whose root is the cdl_like_container view; it reaches the like controls through
   * that binding's own fields.
   */
  @NonNull
  public final LikeLayoutBinding cdlLikeContainer;

  @NonNull
  public final TextView cdlMessageDetailMarker;

  @NonNull
  public final TextView cdlTimestamp;

  @NonNull
  public final LinearLayout cdlTimestampContainer;

  @NonNull
  public final TextView cdlUlDlText;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final RelativeLayout listItem;

  /**
   * Reachable only through bind, so every field holds a view whose presence bind has confirmed.
   */
  private ConversationDetailCellOutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout cdlBubble, @NonNull FrameLayout cdlCell,
      @NonNull ImageView cdlEncryptionIcon, @NonNull ImageView cdlFav, @NonNull TextView cdlFrom,
      @NonNull LikeLayoutBinding cdlLikeContainer, @NonNull TextView cdlMessageDetailMarker,
      @NonNull TextView cdlTimestamp, @NonNull LinearLayout cdlTimestampContainer,
      @NonNull TextView cdlUlDlText, @NonNull RelativeLayout listItem) {
    this.rootView = rootView;
    this.cdlBubble = cdlBubble;
    this.cdlCell = cdlCell;
    this.cdlEncryptionIcon = cdlEncryptionIcon;
    this.cdlFav = cdlFav;
    this.cdlFrom = cdlFrom;
    this.cdlLikeContainer = cdlLikeContainer;
    this.cdlMessageDetailMarker = cdlMessageDetailMarker;
    this.cdlTimestamp = cdlTimestamp;
    this.cdlTimestampContainer = cdlTimestampContainer;
    this.cdlUlDlText = cdlUlDlText;
    this.listItem = listItem;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationDetailCellOutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no LayoutParams are built for the root and it stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellOutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here; attaching happens next and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.conversation_detail_cell_out, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout, because of the casts below. The order of the lookups
   * decides which id is reported when several children are missing.
   */
  @NonNull
  public static ConversationDetailCellOutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A break leaves id set to the failing lookup; for example, a missing cdl_timestamp is
    // reported after the first seven lookups have passed.
    missingId: {
      id = R.id.cdl_bubble;
      LinearLayout cdlBubble = ViewBindings.findChildViewById(rootView, id);
      if (cdlBubble == null) {
        break missingId;
      }

      id = R.id.cdl_cell;
      FrameLayout cdlCell = ViewBindings.findChildViewById(rootView, id);
      if (cdlCell == null) {
        break missingId;
      }

      id = R.id.cdl_encryption_icon;
      ImageView cdlEncryptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (cdlEncryptionIcon == null) {
        break missingId;
      }

      id = R.id.cdl_fav;
      ImageView cdlFav = ViewBindings.findChildViewById(rootView, id);
      if (cdlFav == null) {
        break missingId;
      }

      id = R.id.cdl_from;
      TextView cdlFrom = ViewBindings.findChildViewById(rootView, id);
      if (cdlFrom == null) {
        break missingId;
      }

      id = R.id.cdl_like_container;
      View cdlLikeContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlLikeContainer == null) {
        break missingId;
      }
      // LikeLayoutBinding.bind checks the inside of the container and may throw its own
      // missing-view error.
      LikeLayoutBinding binding_cdlLikeContainer = LikeLayoutBinding.bind(cdlLikeContainer);

      id = R.id.cdl_messageDetailMarker;
      TextView cdlMessageDetailMarker = ViewBindings.findChildViewById(rootView, id);
      if (cdlMessageDetailMarker == null) {
        break missingId;
      }

      id = R.id.cdl_timestamp;
      TextView cdlTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (cdlTimestamp == null) {
        break missingId;
      }

      id = R.id.cdl_timestamp_container;
      LinearLayout cdlTimestampContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlTimestampContainer == null) {
        break missingId;
      }

      id = R.id.cdl_ul_dl_text;
      TextView cdlUlDlText = ViewBindings.findChildViewById(rootView, id);
      if (cdlUlDlText == null) {
        break missingId;
      }

      // The root is the view passed in, so it needs no lookup.
      RelativeLayout listItem = (RelativeLayout) rootView;

      return new ConversationDetailCellOutBinding((RelativeLayout) rootView, cdlBubble, cdlCell,
          cdlEncryptionIcon, cdlFav, cdlFrom, binding_cdlLikeContainer, cdlMessageDetailMarker,
          cdlTimestamp, cdlTimestampContainer, cdlUlDlText, listItem);
    }
    // getResourceName gives the id's "package:type/entry" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
