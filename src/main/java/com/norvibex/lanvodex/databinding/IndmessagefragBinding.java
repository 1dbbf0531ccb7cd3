/*
 * Gives typed access to the views of the indmessagefrag layout. These are a scrolling message cell
 * container and a summarization area with a progress bar, status image, text, view-more button and
 * a constraint barrier. Both inflate overloads route through bind, which resolves all nine
 * children by ID in a fixed order and throws on the first one absent, so a returned binding has no
 * null field. No field aliases the root; the LinearLayout root is reached only through getRoot.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class IndmessagefragBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout imfMessageCellContainer;

  @NonNull
  public final ScrollView imfMessageCellContainerScroll;

  @NonNull
  public final ConstraintLayout imfSummarizationContainer;

  @NonNull
  public final ProgressBar imfSummarizationProgress;

  @NonNull
  public final ScrollView imfSummarizationScroll;

  @NonNull
  public final ImageView imfSummarizationStatus;

  @NonNull
  public final TextView imfSummarizeText;

  @NonNull
  public final AppCompatButton imfSummarizeViewMoreButton;

  /**
   * A Barrier is a ConstraintLayout helper view. It has an ID like any child, so bind requires and
   * looks it up the same way.
   */
  @NonNull
  public final Barrier summarizationTextStartBarrier;

  /**
   * Private, so instances come only from bind after all nine lookups have succeeded.
   */
  private IndmessagefragBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout imfMessageCellContainer,
      @NonNull ScrollView imfMessageCellContainerScroll,
      @NonNull ConstraintLayout imfSummarizationContainer,
      @NonNull ProgressBar imfSummarizationProgress, @NonNull ScrollView imfSummarizationScroll,
      @NonNull ImageView imfSummarizationStatus, @NonNull TextView imfSummarizeText,
      @NonNull AppCompatButton imfSummarizeViewMoreButton,
      @NonNull Barrier summarizationTextStartBarrier) {
    this.rootView = rootView;
    this.imfMessageCellContainer = imfMessageCellContainer;
    this.imfMessageCellContainerScroll = imfMessageCellContainerScroll;
    this.imfSummarizationContainer = imfSummarizationContainer;
    this.imfSummarizationProgress = imfSummarizationProgress;
    this.imfSummarizationScroll = imfSummarizationScroll;
    this.imfSummarizationStatus = imfSummarizationStatus;
    this.imfSummarizeText = imfSummarizeText;
    this.imfSummarizeViewMoreButton = imfSummarizeViewMoreButton;
    this.summarizationTextStartBarrier = summarizationTextStartBarrier;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind cast from its argument.
    return rootView;
  }

  @NonNull
  public static IndmessagefragBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IndmessagefragBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned view is the layout's own root rather than the
    // parent. Attaching is done separately by addView, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.indmessagefrag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IndmessagefragBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its ID for the error message.
    int id;
    // id is reassigned before each lookup, so a break leaves it on the first missing view. For
    // example, if the two message-cell views are found but imf_summarization_container is not, the
    // error names imf_summarization_container and no later lookups run.
    missingId: {
      id = R.id.imf_message_cell_container;
      FrameLayout imfMessageCellContainer = ViewBindings.findChildViewById(rootView, id);
      if (imfMessageCellContainer == null) {
        break missingId;
      }

      id = R.id.imf_message_cell_container_scroll;
      ScrollView imfMessageCellContainerScroll = ViewBindings.findChildViewById(rootView, id);
      if (imfMessageCellContainerScroll == null) {
        break missingId;
      }

      id = R.id.imf_summarization_container;
      ConstraintLayout imfSummarizationContainer = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizationContainer == null) {
        break missingId;
      }

      id = R.id.imf_summarization_progress;
      ProgressBar imfSummarizationProgress = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizationProgress == null) {
        break missingId;
      }

      id = R.id.imf_summarization_scroll;
      ScrollView imfSummarizationScroll = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizationScroll == null) {
        break missingId;
      }

      id = R.id.imf_summarization_status;
      ImageView imfSummarizationStatus = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizationStatus == null) {
        break missingId;
      }

      id = R.id.imf_summarize_text;
      TextView imfSummarizeText = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizeText == null) {
        break missingId;
      }

      id = R.id.imf_summarize_view_more_button;
      AppCompatButton imfSummarizeViewMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizeViewMoreButton == null) {
        break missingId;
      }

      // Last check; if the barrier is absent, id names it in the message.
      id = R.id.summarization_text_start_barrier;
      Barrier summarizationTextStartBarrier = ViewBindings.findChildViewById(rootView, id);
      if (summarizationTextStartBarrier == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root. Any other root type throws ClassCastException here,
      // after all child lookups have passed.
      return new IndmessagefragBinding((LinearLayout) rootView, imfMessageCellContainer,
          imfMessageCellContainerScroll, imfSummarizationContainer, imfSummarizationProgress,
          imfSummarizationScroll, imfSummarizationStatus, imfSummarizeText, imfSummarizeViewMoreButton,
          summarizationTextStartBarrier);
    }
    // Reached only through a break. The numeric ID is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
