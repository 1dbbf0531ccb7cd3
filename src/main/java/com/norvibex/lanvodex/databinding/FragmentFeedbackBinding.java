/*
 * Wraps a short feedback fragment layout holding a comments label, a comments edit field and a
 * submit button under a RelativeLayout root. The inflate overloads create the tree and call bind,
 * which resolves the three children in that order and builds the holder only when all are present,
 * else throws naming the first missing id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FragmentFeedbackBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView commentsLabel;

  @NonNull
  public final EditText feedbackComments;

  @NonNull
  public final Button feedbackSubmit;

  /**
   * Private so that all instances come from bind with the three views already verified.
   */
  private FragmentFeedbackBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView commentsLabel, @NonNull EditText feedbackComments,
      @NonNull Button feedbackSubmit) {
    this.rootView = rootView;
    this.commentsLabel = commentsLabel;
    this.feedbackComments = feedbackComments;
    this.feedbackSubmit = feedbackSubmit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView rather than the inflater, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // With comments_label present but feedback_comments absent, the break leaves id at
    // R.id.feedback_comments and feedback_submit is not searched.
    missingId: {
      id = R.id.comments_label;
      TextView commentsLabel = ViewBindings.findChildViewById(rootView, id);
      if (commentsLabel == null) {
        break missingId;
      }

      id = R.id.feedback_comments;
      EditText feedbackComments = ViewBindings.findChildViewById(rootView, id);
      if (feedbackComments == null) {
        break missingId;
      }

      id = R.id.feedback_submit;
      Button feedbackSubmit = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSubmit == null) {
        break missingId;
      }

      return new FragmentFeedbackBinding((RelativeLayout) rootView, commentsLabel, feedbackComments,
          feedbackSubmit);
    }
    // Resolves the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
