/*
 * The conversation_detail_actionbar_title layout is a single TextView. The binding's root and its
 * cdlActionBarTitle field are therefore one object, and bind performs no child lookups.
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

public final class ConversationDetailActionbarTitleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView cdlActionBarTitle;

  private ConversationDetailActionbarTitleBinding(@NonNull TextView rootView,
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
  public static ConversationDetailActionbarTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailActionbarTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.conversation_detail_actionbar_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailActionbarTitleBinding bind(@NonNull View rootView) {
    // The explicit check makes a null root fail with the message "rootView". With no lookups,
    // there is no missing-view path.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast is the only validation left. A root that is not a TextView fails here with
    // ClassCastException.
    TextView cdlActionBarTitle = (TextView) rootView;

    return new ConversationDetailActionbarTitleBinding((TextView) rootView, cdlActionBarTitle);
  }
}
