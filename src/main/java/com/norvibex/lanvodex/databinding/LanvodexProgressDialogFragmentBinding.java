/*
 * Binds the progress dialog layout: a progress bar, a text view and a row of two buttons, each
 * exposed as a final field. The inflate overloads inflate it detached, attach it to the parent
 * only on request, and defer to bind; bind looks up the five children in order and, on the first
 * absent one, throws a NullPointerException naming that ID instead of returning a partly filled
 * binding.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Binding for lanvodex_progress_dialog_fragment. Every field is required, including both buttons, the
 * action row, the progress bar and the text.
 */
public final class LanvodexProgressDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button dfActionButton;

  @NonNull
  public final LinearLayout dfDialogActions;

  @NonNull
  public final ProgressBar dfProgressBar;

  @NonNull
  public final Button dfSignupButton;

  @NonNull
  public final TextView dfTextView;

  /**
   * Reached only from bind after all five lookups succeed.
   */
  private LanvodexProgressDialogFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button dfActionButton, @NonNull LinearLayout dfDialogActions,
      @NonNull ProgressBar dfProgressBar, @NonNull Button dfSignupButton,
      @NonNull TextView dfTextView) {
    this.rootView = rootView;
    this.dfActionButton = dfActionButton;
    this.dfDialogActions = dfDialogActions;
    this.dfProgressBar = dfProgressBar;
    this.dfSignupButton = dfSignupButton;
    this.dfTextView = dfTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanvodexProgressDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanvodexProgressDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root is always the layout's own root view, which
    // bind casts to LinearLayout.
    View root = inflater.inflate(R.layout.lanvodex_progress_dialog_fragment, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanvodexProgressDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.df_actionButton;
      Button dfActionButton = ViewBindings.findChildViewById(rootView, id);
      if (dfActionButton == null) {
        break missingId;
      }

      // The actions row is looked up by its own ID while the two buttons are searched for from the
      // root as well, so the buttons need not sit inside this row for bind to succeed.
      id = R.id.df_dialogActions;
      LinearLayout dfDialogActions = ViewBindings.findChildViewById(rootView, id);
      if (dfDialogActions == null) {
        break missingId;
      }

      id = R.id.df_progressBar;
      ProgressBar dfProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (dfProgressBar == null) {
        break missingId;
      }

      id = R.id.df_signupButton;
      Button dfSignupButton = ViewBindings.findChildViewById(rootView, id);
      if (dfSignupButton == null) {
        break missingId;
      }

      id = R.id.df_textView;
      TextView dfTextView = ViewBindings.findChildViewById(rootView, id);
      if (dfTextView == null) {
        break missingId;
      }

      return new LanvodexProgressDialogFragmentBinding((LinearLayout) rootView, dfActionButton,
          dfDialogActions, dfProgressBar, dfSignupButton, dfTextView);
    }
    // With, say, both buttons absent, only df_actionButton is reported, because its lookup runs
    // first and breaks out before the others are tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
