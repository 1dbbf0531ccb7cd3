/*
 * Holds typed references to the views of the invite_options_list layout, so callers can reach the
 * title, the scroll area, the options container and the invite and cancel buttons without repeated
 * lookups. Callers either go through an inflate overload, which always ends in bind, or pass an
 * already inflated root straight to bind. bind looks up each required child by id in a fixed order
 * and builds the instance only when all of them are found. The first absent child stops the build
 * with an exception naming its resource id. The root is exposed twice, through getRoot and as
 * ioLinearLayout.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class InviteOptionsListBinding implements ViewBinding {
  /**
   * Root of the hierarchy, returned by getRoot; bind casts the supplied view to RelativeLayout, so
   * a root of any other type fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout ioButtonLayout;

  @NonNull
  public final Button ioCancelButton;

  @NonNull
  public final Button ioInviteButton;

  @NonNull
  public final RelativeLayout ioLinearLayout;

  @NonNull
  public final LinearLayout ioOptionsLayout;

  @NonNull
  public final ScrollView ioScrollView;

  @NonNull
  public final TextView ioTitle;

  @NonNull
  public final RelativeLayout ioTitleBarLayout;

  private InviteOptionsListBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout ioButtonLayout, @NonNull Button ioCancelButton,
      @NonNull Button ioInviteButton, @NonNull RelativeLayout ioLinearLayout,
      @NonNull LinearLayout ioOptionsLayout, @NonNull ScrollView ioScrollView,
      @NonNull TextView ioTitle, @NonNull RelativeLayout ioTitleBarLayout) {
    this.rootView = rootView;
    this.ioButtonLayout = ioButtonLayout;
    this.ioCancelButton = ioCancelButton;
    this.ioInviteButton = ioInviteButton;
    this.ioLinearLayout = ioLinearLayout;
    this.ioOptionsLayout = ioOptionsLayout;
    this.ioScrollView = ioScrollView;
    this.ioTitle = ioTitle;
    this.ioTitleBarLayout = ioTitleBarLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InviteOptionsListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false yields a root that is attached nowhere and has no layout parameters
    // generated from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InviteOptionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so attaching, when asked for, happens exactly once
    // through the addView call below.
    View root = inflater.inflate(R.layout.invite_options_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InviteOptionsListBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; a null lookup leaves the labeled block by break, and
    // this id becomes the resource name in the exception message.
    int id;
    missingId: {
      id = R.id.io_buttonLayout;
      RelativeLayout ioButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (ioButtonLayout == null) {
        break missingId;
      }

      id = R.id.io_cancelButton;
      Button ioCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (ioCancelButton == null) {
        break missingId;
      }

      id = R.id.io_inviteButton;
      Button ioInviteButton = ViewBindings.findChildViewById(rootView, id);
      if (ioInviteButton == null) {
        break missingId;
      }

      // The root doubles as ioLinearLayout, so no lookup runs here and id keeps its previous
      // value; this step can fail only by ClassCastException.
      RelativeLayout ioLinearLayout = (RelativeLayout) rootView;

      id = R.id.io_optionsLayout;
      LinearLayout ioOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (ioOptionsLayout == null) {
        break missingId;
      }

      id = R.id.io_scrollView;
      ScrollView ioScrollView = ViewBindings.findChildViewById(rootView, id);
      if (ioScrollView == null) {
        break missingId;
      }

      id = R.id.io_title;
      TextView ioTitle = ViewBindings.findChildViewById(rootView, id);
      if (ioTitle == null) {
        break missingId;
      }

      id = R.id.io_titleBarLayout;
      RelativeLayout ioTitleBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (ioTitleBarLayout == null) {
        break missingId;
      }

      return new InviteOptionsListBinding((RelativeLayout) rootView, ioButtonLayout, ioCancelButton,
          ioInviteButton, ioLinearLayout, ioOptionsLayout, ioScrollView, ioTitle, ioTitleBarLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
