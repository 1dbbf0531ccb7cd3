/*
 * Wraps the conversation_detail_menu_activity_actionbar_title layout, whose whole content is one
 * TextView, so binding only casts the root, and rootView and cdlActionBarTitle are the same view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class ConversationDetailMenuActivityActionbarTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView cdlActionBarTitle;

  private ConversationDetailMenuActivityActionbarTitleBinding(@NonNull TextView rootView,
      @NonNull TextView cdlActionBarTitle) {
    this.rootView = rootView;
    this.cdlActionBarTitle = cdlActionBarTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationDetailMenuActivityActionbarTitleBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailMenuActivityActionbarTitleBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false only lets it supply LayoutParams; attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.conversation_detail_menu_activity_actionbar_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailMenuActivityActionbarTitleBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass both casts and yield a binding whose fields are
    // null, since no child lookup touches rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView raises ClassCastException here.
    TextView cdlActionBarTitle = (TextView) rootView;

    return new ConversationDetailMenuActivityActionbarTitleBinding((TextView) rootView, cdlActionBarTitle);
  }
}
