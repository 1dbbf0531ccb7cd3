/*
 * Binds the build chooser layout. inflate builds the tree from R.layout.build_chooser, and bind
 * collects eleven named views into a holder with the RelativeLayout root; these include three
 * buttons, a spinner, a text input, and a loading card and overlay. All eleven are required, and
 * bind searches for them in a fixed order, throwing as soon as one is absent. Callers reach the
 * widgets only through the public final fields, which hold the very View objects found in the
 * tree, so changes made through them show in the layout.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BuildChooserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView audRetLabel;

  @NonNull
  public final Button btnChkVersion;

  @NonNull
  public final Button btnOpen;

  @NonNull
  public final Button btnRetrieveSave;

  @NonNull
  public final TextView buildExtension;

  @NonNull
  public final Spinner buildSpinner;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final TextView downloadInstructions;

  @NonNull
  public final EditText edtMsgName;

  @NonNull
  public final RelativeLayout loadingCard;

  @NonNull
  public final FrameLayout loadingMessageOverlay;

  /**
   * Arguments must stay in the same order that bind passes them. Several share a type, such as the
   * three Buttons and four TextViews, so a swap would still compile but wire the wrong view to a
   * field.
   */
  private BuildChooserBinding(@NonNull RelativeLayout rootView, @NonNull TextView audRetLabel,
      @NonNull Button btnChkVersion, @NonNull Button btnOpen, @NonNull Button btnRetrieveSave,
      @NonNull TextView buildExtension, @NonNull Spinner buildSpinner,
      @NonNull TextView dialogMessage, @NonNull TextView downloadInstructions,
      @NonNull EditText edtMsgName, @NonNull RelativeLayout loadingCard,
      @NonNull FrameLayout loadingMessageOverlay) {
    this.rootView = rootView;
    this.audRetLabel = audRetLabel;
    this.btnChkVersion = btnChkVersion;
    this.btnOpen = btnOpen;
    this.btnRetrieveSave = btnRetrieveSave;
    this.buildExtension = buildExtension;
    this.buildSpinner = buildSpinner;
    this.dialogMessage = dialogMessage;
    this.downloadInstructions = downloadInstructions;
    this.edtMsgName = edtMsgName;
    this.loadingCard = loadingCard;
    this.loadingMessageOverlay = loadingMessageOverlay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuildChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuildChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate with attach off so the view handed to bind is this layout's root rather than parent.
    // When attachToParent is true the root is added by hand, so parent must not be null in that
    // case.
    View root = inflater.inflate(R.layout.build_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuildChooserBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    missingId: {
      // The order of lookups decides which id is reported. If both aud_ret_label and
      // btn_chk_version are absent, only aud_ret_label is named, because the block exits at the
      // first null.
      id = R.id.aud_ret_label;
      TextView audRetLabel = ViewBindings.findChildViewById(rootView, id);
      if (audRetLabel == null) {
        break missingId;
      }

      id = R.id.btn_chk_version;
      Button btnChkVersion = ViewBindings.findChildViewById(rootView, id);
      if (btnChkVersion == null) {
        break missingId;
      }

      id = R.id.btn_open;
      Button btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.btn_retrieve_save;
      Button btnRetrieveSave = ViewBindings.findChildViewById(rootView, id);
      if (btnRetrieveSave == null) {
        break missingId;
      }

      id = R.id.build_extension;
      TextView buildExtension = ViewBindings.findChildViewById(rootView, id);
      if (buildExtension == null) {
        break missingId;
      }

      id = R.id.build_spinner;
      Spinner buildSpinner = ViewBindings.findChildViewById(rootView, id);
      if (buildSpinner == null) {
        break missingId;
      }

      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.download_instructions;
      TextView downloadInstructions = ViewBindings.findChildViewById(rootView, id);
      if (downloadInstructions == null) {
        break missingId;
      }

      id = R.id.edt_msgName;
      EditText edtMsgName = ViewBindings.findChildViewById(rootView, id);
      if (edtMsgName == null) {
        break missingId;
      }

      // The loading card and overlay are required like the rest, so a layout without them cannot
      // be bound here.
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

      // The root cast fails with ClassCastException unless the layout root is a RelativeLayout,
      // which is also the type getRoot returns.
      return new BuildChooserBinding((RelativeLayout) rootView, audRetLabel, btnChkVersion, btnOpen,
          btnRetrieveSave, buildExtension, buildSpinner, dialogMessage, downloadInstructions,
          edtMsgName, loadingCard, loadingMessageOverlay);
    }
    // getResourceName gives the full name. For example, a missing btn_open is reported as "Missing
    // required view with ID: com.norvibex.lanvodex:id/btn_open".
    String missingId = rootView.getResources().getResourceName(id);
    // This NullPointerException is thrown directly rather than raised by dereferencing a null. It
    // signals that the inflated layout lacks a view this binding requires.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
