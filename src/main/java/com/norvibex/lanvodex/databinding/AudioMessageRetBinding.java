/*
 * Wraps the audio_message_ret layout so callers get typed references to its eight views and the
 * root, without looking any of them up again. The inflate methods build the view tree and pass it
 * to bind. Code that already holds the tree can call bind directly. bind is the only place that
 * finds the children, checks that each one exists and calls the private constructor, so every
 * instance holds non-null views.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class AudioMessageRetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView audRetLabel;

  @NonNull
  public final Button btnRetrieveSave;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final EditText edtMsgName;

  @NonNull
  public final EditText edtRetrieveMsgId;

  @NonNull
  public final RelativeLayout loadingCard;

  @NonNull
  public final FrameLayout loadingMessageOverlay;

  @NonNull
  public final RelativeLayout rootId;

  private AudioMessageRetBinding(@NonNull RelativeLayout rootView, @NonNull TextView audRetLabel,
      @NonNull Button btnRetrieveSave, @NonNull TextView dialogMessage, @NonNull EditText edtMsgName,
      @NonNull EditText edtRetrieveMsgId, @NonNull RelativeLayout loadingCard,
      @NonNull FrameLayout loadingMessageOverlay, @NonNull RelativeLayout rootId) {
    this.rootView = rootView;
    this.audRetLabel = audRetLabel;
    this.btnRetrieveSave = btnRetrieveSave;
    this.dialogMessage = dialogMessage;
    this.edtMsgName = edtMsgName;
    this.edtRetrieveMsgId = edtRetrieveMsgId;
    this.loadingCard = loadingCard;
    this.loadingMessageOverlay = loadingMessageOverlay;
    this.rootId = rootId;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the RelativeLayout at the top of the inflated tree, which is the same object held in
    // rootId.
    return rootView;
  }

  @NonNull
  public static AudioMessageRetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioMessageRetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here while attachToParent is false lets the inflater build the root's layout
    // params from the parent. Attaching is done by hand on the next line, so both cases end in the
    // same call to bind.
    View root = inflater.inflate(R.layout.audio_message_ret, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioMessageRetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // Lookups run in this fixed order and stop at the first view that is missing. If both
    // dialog_message and loading_card are absent, the block breaks while id still holds
    // R.id.dialog_message, so only that name is reported.
    missingId: {
      id = R.id.aud_ret_label;
      TextView audRetLabel = ViewBindings.findChildViewById(rootView, id);
      if (audRetLabel == null) {
        break missingId;
      }

      id = R.id.btn_retrieve_save;
      Button btnRetrieveSave = ViewBindings.findChildViewById(rootView, id);
      if (btnRetrieveSave == null) {
        break missingId;
      }

      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.edt_msgName;
      EditText edtMsgName = ViewBindings.findChildViewById(rootView, id);
      if (edtMsgName == null) {
        break missingId;
      }

      id = R.id.edt_retrieve_msgId;
      EditText edtRetrieveMsgId = ViewBindings.findChildViewById(rootView, id);
      if (edtRetrieveMsgId == null) {
        break missingId;
      }

      id = R.id.loading_card;
      RelativeLayout loadingCard = ViewBindings.findChildViewById(rootView, id);
      if (loadingCard == null) {
        break missingId;
      }

      id = R.id.loading_message_overlay;
      FrameLayout loadingMessageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingMessageOverlay == null) {
        break missingId;
      }

      // The root is not searched as one of its own descendants, so rootId comes from casting
      // rootView itself. A root that is not a RelativeLayout fails here with ClassCastException.
      RelativeLayout rootId = (RelativeLayout) rootView;

      return new AudioMessageRetBinding((RelativeLayout) rootView, audRetLabel, btnRetrieveSave,
          dialogMessage, edtMsgName, edtRetrieveMsgId, loadingCard, loadingMessageOverlay, rootId);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
