/*
 * Holds typed references to the views of the conversation_list layout: a LinearLayout root, a
 * RecyclerView, a ComposeView banner and a FrameLayout banner. Both inflate overloads lead to
 * bind. bind looks up the three children by id and builds the binding only when all of them are
 * found. Otherwise it throws a NullPointerException that names the first missing id. The fields
 * are final, so a binding never changes after it is built.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConversationListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, because the layout's root serves both as the binding root
   * and as this named field.
   */
  @NonNull
  public final LinearLayout clMainLinearLayout;

  @NonNull
  public final RecyclerView conversationList;

  @NonNull
  public final ComposeView phoneClaimBanner;

  @NonNull
  public final FrameLayout lanvodexBanner;

  private ConversationListBinding(
      @NonNull LinearLayout rootView,
      @NonNull LinearLayout clMainLinearLayout,
      @NonNull RecyclerView conversationList,
      @NonNull ComposeView phoneClaimBanner,
      @NonNull FrameLayout lanvodexBanner
  ) {
    this.rootView = rootView;
    this.clMainLinearLayout = clMainLinearLayout;
    this.conversationList = conversationList;
    this.phoneClaimBanner = phoneClaimBanner;
    this.lanvodexBanner = lanvodexBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationListBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // Passing parent with attachToRoot false lets the inflater use the parent's layout params
    // without adding the view. Attaching is done separately below, so a true attachToParent needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.conversation_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationListBinding bind(@NonNull View rootView) {
    // The root itself is the main linear layout.
    LinearLayout clMainLinearLayout = (LinearLayout) rootView;

    // This holds the id of the lookup in progress, so when a lookup fails and control breaks out
    // of the block, the message below names that exact view. For example, a missing
    // phone_claim_banner gives "Missing required view with ID: <package>:id/phone_claim_banner".
    int id;
    missingId:
    {
      id = R.id.conversation_list;
      RecyclerView conversationList = ViewBindings.findChildViewById(rootView, id);
      if (conversationList == null) {
        break missingId;
      }

      id = R.id.phone_claim_banner;
      ComposeView phoneClaimBanner = ViewBindings.findChildViewById(rootView, id);
      if (phoneClaimBanner == null) {
        break missingId;
      }

      id = R.id.lanvodex_banner;
      FrameLayout lanvodexBanner = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexBanner == null) {
        break missingId;
      }

      return new ConversationListBinding(
          (LinearLayout) rootView,
          clMainLinearLayout,
          conversationList,
          phoneClaimBanner,
          lanvodexBanner
      );
    }

    String missingName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
