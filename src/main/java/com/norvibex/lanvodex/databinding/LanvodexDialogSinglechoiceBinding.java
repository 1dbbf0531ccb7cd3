/*
 * Gives typed access to the views of one single-choice dialog row: a checkable choice, a
 * description and a badge image. Either inflate overload inflates the layout detached, adds it to
 * the parent only on request, and passes it to bind, which fetches the three children in order and
 * fails with the name of the first missing ID.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Binding for lanvodex_dialog_singlechoice. It holds a checked choice row, its description and a
 * badge image, all required, under a RelativeLayout root.
 */
public final class LanvodexDialogSinglechoiceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckedTextView lanvodexDialogChoice;

  @NonNull
  public final TextView lanvodexDialogDescr;

  @NonNull
  public final ImageView lanvodexDialogVproBadge;

  /**
   * Only bind calls this, so each field is non-null once an instance exists.
   */
  private LanvodexDialogSinglechoiceBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckedTextView lanvodexDialogChoice, @NonNull TextView lanvodexDialogDescr,
      @NonNull ImageView lanvodexDialogVproBadge) {
    this.rootView = rootView;
    this.lanvodexDialogChoice = lanvodexDialogChoice;
    this.lanvodexDialogDescr = lanvodexDialogDescr;
    this.lanvodexDialogVproBadge = lanvodexDialogVproBadge;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanvodexDialogSinglechoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent supplies layout params for the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanvodexDialogSinglechoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater keeps its return value the row root; attaching here would
    // instead return the parent, which bind would then search and cast wrongly.
    View root = inflater.inflate(R.layout.lanvodex_dialog_singlechoice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanvodexDialogSinglechoiceBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.lanvodex_dialog_choice;
      CheckedTextView lanvodexDialogChoice = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexDialogChoice == null) {
        break missingId;
      }

      id = R.id.lanvodex_dialog_descr;
      TextView lanvodexDialogDescr = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexDialogDescr == null) {
        break missingId;
      }

      id = R.id.lanvodex_dialog_vpro_badge;
      ImageView lanvodexDialogVproBadge = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexDialogVproBadge == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException if the layout root is of
      // another type, even though every child was found.
      return new LanvodexDialogSinglechoiceBinding((RelativeLayout) rootView, lanvodexDialogChoice,
          lanvodexDialogDescr, lanvodexDialogVproBadge);
    }
    // id still holds the ID of the failed lookup; for example, a missing badge leaves it at
    // R.id.lanvodex_dialog_vpro_badge, and getResourceName turns that into its package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
