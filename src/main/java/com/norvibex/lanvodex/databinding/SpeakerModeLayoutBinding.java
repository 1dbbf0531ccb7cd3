/*
 * Binds the speaker_mode_layout layout to typed references: a LinearLayout root holding three
 * rows, each a RelativeLayout with an AppCompatRadioButton and a TextView, for auto-detect,
 * handset-only and speaker-only. Both inflate overloads end in bind. bind resolves every child by
 * ID and builds the holder through the private constructor, so a caller only gets an instance when
 * all nine children exist. Callers reach the tree through getRoot and the public final fields;
 * nothing here makes the radio buttons exclusive or reacts to clicks.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SpeakerModeLayoutBinding implements ViewBinding {
  /**
   * The inflated layout root. bind casts the passed view to LinearLayout, so a layout whose root
   * is another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatRadioButton smAutoDetectCheck;

  @NonNull
  public final RelativeLayout smAutoDetectLayout;

  @NonNull
  public final TextView smAutoDetectText;

  @NonNull
  public final AppCompatRadioButton smHandsetOnlyCheck;

  @NonNull
  public final RelativeLayout smHandsetOnlyLayout;

  @NonNull
  public final TextView smHandsetOnlyText;

  @NonNull
  public final AppCompatRadioButton smSpeakerOnlyCheck;

  @NonNull
  public final RelativeLayout smSpeakerOnlyLayout;

  @NonNull
  public final TextView smSpeakerOnlyText;

  /**
   * Private so instances come only from bind, after every reference has been checked non-null.
   */
  private SpeakerModeLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatRadioButton smAutoDetectCheck, @NonNull RelativeLayout smAutoDetectLayout,
      @NonNull TextView smAutoDetectText, @NonNull AppCompatRadioButton smHandsetOnlyCheck,
      @NonNull RelativeLayout smHandsetOnlyLayout, @NonNull TextView smHandsetOnlyText,
      @NonNull AppCompatRadioButton smSpeakerOnlyCheck,
      @NonNull RelativeLayout smSpeakerOnlyLayout, @NonNull TextView smSpeakerOnlyText) {
    this.rootView = rootView;
    this.smAutoDetectCheck = smAutoDetectCheck;
    this.smAutoDetectLayout = smAutoDetectLayout;
    this.smAutoDetectText = smAutoDetectText;
    this.smHandsetOnlyCheck = smHandsetOnlyCheck;
    this.smHandsetOnlyLayout = smHandsetOnlyLayout;
    this.smHandsetOnlyText = smHandsetOnlyText;
    this.smSpeakerOnlyCheck = smSpeakerOnlyCheck;
    this.smSpeakerOnlyLayout = smSpeakerOnlyLayout;
    this.smSpeakerOnlyText = smSpeakerOnlyText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeakerModeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root gets no parent-derived layout params and the
    // caller must add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeakerModeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching. The inflater still uses parent to
    // build the root's layout params, but it returns the inflated root itself rather than parent,
    // and bind needs that root; passing true here would make inflate return parent.
    View root = inflater.inflate(R.layout.speaker_mode_layout, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeakerModeLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this labeled block to the throw below. id is reassigned before
    // each lookup, so at the break it holds the ID that failed. For example, a layout lacking both
    // sm_handset_only_text and sm_speaker_only_check reports sm_handset_only_text.
    missingId: {
      id = R.id.sm_auto_detect_check;
      AppCompatRadioButton smAutoDetectCheck = ViewBindings.findChildViewById(rootView, id);
      if (smAutoDetectCheck == null) {
        break missingId;
      }

      id = R.id.sm_auto_detect_layout;
      RelativeLayout smAutoDetectLayout = ViewBindings.findChildViewById(rootView, id);
      if (smAutoDetectLayout == null) {
        break missingId;
      }

      id = R.id.sm_auto_detect_text;
      TextView smAutoDetectText = ViewBindings.findChildViewById(rootView, id);
      if (smAutoDetectText == null) {
        break missingId;
      }

      id = R.id.sm_handset_only_check;
      AppCompatRadioButton smHandsetOnlyCheck = ViewBindings.findChildViewById(rootView, id);
      if (smHandsetOnlyCheck == null) {
        break missingId;
      }

      id = R.id.sm_handset_only_layout;
      RelativeLayout smHandsetOnlyLayout = ViewBindings.findChildViewById(rootView, id);
      if (smHandsetOnlyLayout == null) {
        break missingId;
      }

      id = R.id.sm_handset_only_text;
      TextView smHandsetOnlyText = ViewBindings.findChildViewById(rootView, id);
      if (smHandsetOnlyText == null) {
        break missingId;
      }

      id = R.id.sm_speaker_only_check;
      AppCompatRadioButton smSpeakerOnlyCheck = ViewBindings.findChildViewById(rootView, id);
      if (smSpeakerOnlyCheck == null) {
        break missingId;
      }

      id = R.id.sm_speaker_only_layout;
      RelativeLayout smSpeakerOnlyLayout = ViewBindings.findChildViewById(rootView, id);
      if (smSpeakerOnlyLayout == null) {
        break missingId;
      }

      id = R.id.sm_speaker_only_text;
      TextView smSpeakerOnlyText = ViewBindings.findChildViewById(rootView, id);
      if (smSpeakerOnlyText == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded.
      return new SpeakerModeLayoutBinding((LinearLayout) rootView, smAutoDetectCheck,
          smAutoDetectLayout, smAutoDetectText, smHandsetOnlyCheck, smHandsetOnlyLayout,
          smHandsetOnlyText, smSpeakerOnlyCheck, smSpeakerOnlyLayout, smSpeakerOnlyText);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
