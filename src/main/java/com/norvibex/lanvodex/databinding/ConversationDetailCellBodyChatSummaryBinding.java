/*
 * Binds the chat summary cell layout, which has a ConstraintLayout root, by inflating it and
 * storing nine required children in public final fields. Both inflate overloads end in bind. bind
 * checks each ID in turn and returns a finished binding, or throws an exception naming the first
 * absent ID. Three of the fields are ConstraintLayout Barrier helpers. These draw nothing
 * themselves and exist to position other children.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConversationDetailCellBodyChatSummaryBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the incoming root to ConstraintLayout, so the layout's root
   * must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Barrier's position follows the views it references, so moving or hiding those views shifts
   * anything constrained to the barrier.
   */
  @NonNull
  public final Barrier bottomBarrier;

  @NonNull
  public final AppCompatTextView chatSummaryText;

  @NonNull
  public final AppCompatTextView heading;

  @NonNull
  public final Barrier horizontalBarrier;

  @NonNull
  public final AppCompatImageView icThumbsDown;

  @NonNull
  public final AppCompatImageView icThumbsUp;

  @NonNull
  public final AppCompatTextView showMore;

  @NonNull
  public final AppCompatImageView summaryImage;

  @NonNull
  public final Barrier verticalBarrier;

  private ConversationDetailCellBodyChatSummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier bottomBarrier, @NonNull AppCompatTextView chatSummaryText,
      @NonNull AppCompatTextView heading, @NonNull Barrier horizontalBarrier,
      @NonNull AppCompatImageView icThumbsDown, @NonNull AppCompatImageView icThumbsUp,
      @NonNull AppCompatTextView showMore, @NonNull AppCompatImageView summaryImage,
      @NonNull Barrier verticalBarrier) {
    this.rootView = rootView;
    this.bottomBarrier = bottomBarrier;
    this.chatSummaryText = chatSummaryText;
    this.heading = heading;
    this.horizontalBarrier = horizontalBarrier;
    this.icThumbsDown = icThumbsDown;
    this.icThumbsUp = icThumbsUp;
    this.showMore = showMore;
    this.summaryImage = summaryImage;
    this.verticalBarrier = verticalBarrier;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes produce no LayoutParams until the view is added
   * to a container.
   */
  @NonNull
  public static ConversationDetailCellBodyChatSummaryBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellBodyChatSummaryBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the LayoutParams match its type. Attaching happens in the next
    // step, when requested.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_chat_summary, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailCellBodyChatSummaryBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each lookup stores its ID in id first. A layout missing heading, for instance, leaves id
    // equal to R.id.heading when the break lands on the throw.
    missingId: {
      id = R.id.bottom_barrier;
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.chat_summary_text;
      AppCompatTextView chatSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (chatSummaryText == null) {
        break missingId;
      }

      id = R.id.heading;
      AppCompatTextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.horizontal_barrier;
      Barrier horizontalBarrier = ViewBindings.findChildViewById(rootView, id);
      if (horizontalBarrier == null) {
        break missingId;
      }

      id = R.id.ic_thumbs_down;
      AppCompatImageView icThumbsDown = ViewBindings.findChildViewById(rootView, id);
      if (icThumbsDown == null) {
        break missingId;
      }

      id = R.id.ic_thumbs_up;
      AppCompatImageView icThumbsUp = ViewBindings.findChildViewById(rootView, id);
      if (icThumbsUp == null) {
        break missingId;
      }

      id = R.id.show_more;
      AppCompatTextView showMore = ViewBindings.findChildViewById(rootView, id);
      if (showMore == null) {
        break missingId;
      }

      id = R.id.summary_image;
      AppCompatImageView summaryImage = ViewBindings.findChildViewById(rootView, id);
      if (summaryImage == null) {
        break missingId;
      }

      id = R.id.vertical_barrier;
      Barrier verticalBarrier = ViewBindings.findChildViewById(rootView, id);
      if (verticalBarrier == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. A root that is not a ConstraintLayout fails
      // here with ClassCastException.
      return new ConversationDetailCellBodyChatSummaryBinding((ConstraintLayout) rootView,
          bottomBarrier, chatSummaryText, heading, horizontalBarrier, icThumbsDown, icThumbsUp,
          showMore, summaryImage, verticalBarrier);
    }
    // The message uses the resource name in package:id/name form rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
