/*
 * Wraps the email-field layout in a holder with typed references to its email edit field and
 * display text view. Either inflate overload builds the view tree and hands the root to bind,
 * which finds each required child by id and either builds the holder or throws, naming the first
 * id it could not find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.login.NUXFormEditText;

public final class EmailFieldFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NUXFormEditText effEmail;

  @NonNull
  public final TextView effEmailDisplayTextView;

  /**
   * Private, so every instance comes from bind after both views have been found.
   */
  private EmailFieldFragmentBinding(@NonNull FrameLayout rootView, @NonNull NUXFormEditText effEmail,
      @NonNull TextView effEmailDisplayTextView) {
    this.rootView = rootView;
    this.effEmail = effEmail;
    this.effEmailDisplayTextView = effEmailDisplayTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmailFieldFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmailFieldFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so parent only supplies layout parameters; addView then attaches
    // on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.email_field_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmailFieldFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.eff_email;
      NUXFormEditText effEmail = ViewBindings.findChildViewById(rootView, id);
      // A break here leaves id holding R.id.eff_email, so the thrown message names that view; the
      // second check works the same way for the display text view.
      if (effEmail == null) {
        break missingId;
      }

      id = R.id.eff_emailDisplayTextView;
      TextView effEmailDisplayTextView = ViewBindings.findChildViewById(rootView, id);
      if (effEmailDisplayTextView == null) {
        break missingId;
      }

      return new EmailFieldFragmentBinding((FrameLayout) rootView, effEmail, effEmailDisplayTextView
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
