/*
 * Wraps the feedback form layout, holding subject, email and description inputs with their labels,
 * a logs checkbox, a scroll view, a button-bar layout, and cancel, send and send-with-logs
 * buttons. The inflate overloads build the tree and hand its root to bind, which resolves all
 * twelve children by id in the order the fields are declared and builds the holder only when all
 * are found. The first absent id stops the search and is reported in a NullPointerException, so a
 * partly bound holder cannot exist.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FeedbackBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind casts it to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout clButtonBarLinearLayout;

  @NonNull
  public final Button fbCancelButton;

  @NonNull
  public final EditText fbDescription;

  @NonNull
  public final TextView fbDescriptionTV;

  @NonNull
  public final EditText fbEmail;

  @NonNull
  public final TextView fbEmailTV;

  @NonNull
  public final Button fbSendButton;

  @NonNull
  public final EditText fbSubject;

  @NonNull
  public final TextView fbSubjectTV;

  @NonNull
  public final CheckBox includeLogsCheckbox;

  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final Button sendWithLogsButton;

  private FeedbackBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout clButtonBarLinearLayout, @NonNull Button fbCancelButton,
      @NonNull EditText fbDescription, @NonNull TextView fbDescriptionTV,
      @NonNull EditText fbEmail, @NonNull TextView fbEmailTV, @NonNull Button fbSendButton,
      @NonNull EditText fbSubject, @NonNull TextView fbSubjectTV,
      @NonNull CheckBox includeLogsCheckbox, @NonNull ScrollView scrollView1,
      @NonNull Button sendWithLogsButton) {
    this.rootView = rootView;
    this.clButtonBarLinearLayout = clButtonBarLinearLayout;
    this.fbCancelButton = fbCancelButton;
    this.fbDescription = fbDescription;
    this.fbDescriptionTV = fbDescriptionTV;
    this.fbEmail = fbEmail;
    this.fbEmailTV = fbEmailTV;
    this.fbSendButton = fbSendButton;
    this.fbSubject = fbSubject;
    this.fbSubjectTV = fbSubjectTV;
    this.includeLogsCheckbox = includeLogsCheckbox;
    this.scrollView1 = scrollView1;
    this.sendWithLogsButton = sendWithLogsButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, so the caller gets an unattached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the inflater from attaching; the explicit addView does it
    // instead, so attachToParent true with a null parent would fail on the null parent.
    View root = inflater.inflate(R.layout.feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before every lookup, so after a break it holds the id that failed; for
    // example, if the first nine views exist but include_logs_checkbox does not, the search stops
    // there and scrollView1 and sendWithLogsButton are never looked up.
    missingId: {
      id = R.id.cl_buttonBarLinearLayout;
      LinearLayout clButtonBarLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (clButtonBarLinearLayout == null) {
        break missingId;
      }

      id = R.id.fb_cancelButton;
      Button fbCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (fbCancelButton == null) {
        break missingId;
      }

      id = R.id.fb_description;
      EditText fbDescription = ViewBindings.findChildViewById(rootView, id);
      if (fbDescription == null) {
        break missingId;
      }

      id = R.id.fb_descriptionTV;
      TextView fbDescriptionTV = ViewBindings.findChildViewById(rootView, id);
      if (fbDescriptionTV == null) {
        break missingId;
      }

      id = R.id.fb_email;
      EditText fbEmail = ViewBindings.findChildViewById(rootView, id);
      if (fbEmail == null) {
        break missingId;
      }

      id = R.id.fb_emailTV;
      TextView fbEmailTV = ViewBindings.findChildViewById(rootView, id);
      if (fbEmailTV == null) {
        break missingId;
      }

      id = R.id.fb_sendButton;
      Button fbSendButton = ViewBindings.findChildViewById(rootView, id);
      if (fbSendButton == null) {
        break missingId;
      }

      id = R.id.fb_subject;
      EditText fbSubject = ViewBindings.findChildViewById(rootView, id);
      if (fbSubject == null) {
        break missingId;
      }

      id = R.id.fb_subjectTV;
      TextView fbSubjectTV = ViewBindings.findChildViewById(rootView, id);
      if (fbSubjectTV == null) {
        break missingId;
      }

      id = R.id.include_logs_checkbox;
      CheckBox includeLogsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (includeLogsCheckbox == null) {
        break missingId;
      }

      id = R.id.scrollView1;
      ScrollView scrollView1 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView1 == null) {
        break missingId;
      }

      id = R.id.sendWithLogsButton;
      Button sendWithLogsButton = ViewBindings.findChildViewById(rootView, id);
      if (sendWithLogsButton == null) {
        break missingId;
      }

      // All twelve references are non-null at this point; the cast fails with ClassCastException
      // if the root is not a RelativeLayout.
      return new FeedbackBinding((RelativeLayout) rootView, clButtonBarLinearLayout, fbCancelButton,
          fbDescription, fbDescriptionTV, fbEmail, fbEmailTV, fbSendButton, fbSubject, fbSubjectTV,
          includeLogsCheckbox, scrollView1, sendWithLogsButton);
    }
    // Only reached via a break; converts the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
