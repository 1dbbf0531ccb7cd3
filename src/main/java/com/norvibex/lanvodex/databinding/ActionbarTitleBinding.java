/*
 * Wraps the root of the actionbar_title layout and resolves its four child views once, so callers
 * use typed fields instead of repeated lookups. inflate creates the layout and hands its root to
 * bind, which fails fast with an exception naming the id if any of the four views is missing.
 * getRoot returns the RelativeLayout root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * A view binding class for the layout file {@code actionbar_title.xml}
 *
 * It references all IDed views.
 */
public final class ActionbarTitleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button abButton;

  @NonNull
  public final ImageView abImageView;

  @NonNull
  public final TextView abTitle;

  @NonNull
  public final Button vsButtonRight;

  private ActionbarTitleBinding(@NonNull RelativeLayout rootView, @NonNull Button abButton,
      @NonNull ImageView abImageView, @NonNull TextView abTitle, @NonNull Button vsButtonRight) {
    this.rootView = rootView;
    this.abButton = abButton;
    this.abImageView = abImageView;
    this.abTitle = abTitle;
    this.vsButtonRight = vsButtonRight;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionbarTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from its XML attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionbarTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; parent only lets it build matching layout params, and
    // attaching happens below on request, so attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.actionbar_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionbarTitleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before its null check, so a break leaves id naming the absent view; for
    // example, a missing ab_title yields an exception naming R.id.ab_title.
    missingId: {
      id = R.id.ab_button;
      Button abButton = ViewBindings.findChildViewById(rootView, id);
      if (abButton == null) {
        break missingId;
      }

      id = R.id.ab_imageView;
      ImageView abImageView = ViewBindings.findChildViewById(rootView, id);
      if (abImageView == null) {
        break missingId;
      }

      id = R.id.ab_title;
      TextView abTitle = ViewBindings.findChildViewById(rootView, id);
      if (abTitle == null) {
        break missingId;
      }

      id = R.id.vs_buttonRight;
      Button vsButtonRight = ViewBindings.findChildViewById(rootView, id);
      if (vsButtonRight == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new ActionbarTitleBinding((RelativeLayout) rootView, abButton, abImageView, abTitle,
          vsButtonRight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
