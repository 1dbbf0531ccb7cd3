/*
 * Binds the vox_detail_button_bar layout, a LinearLayout root with sixteen required child views,
 * to typed fields. inflate builds the tree and can attach it to a parent, then bind looks up every
 * child by ID. bind either returns a binding holding all sixteen or throws, naming the first one
 * it could not find. By name the children form recall, transcribe and report-user sets, each with
 * a TableLayout, an icon and a text view, plus five standalone TextView icons. Callers reach each
 * view through the public final fields and the root through getRoot.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class VoxDetailButtonBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView though named an icon, like the other standalone icons below. bind
   * assigns the lookup result to this type, so the layout element must be a TextView or a
   * subclass, or the assignment throws ClassCastException.
   */
  @NonNull
  public final TextView vdmAiSummaryIcon;

  @NonNull
  public final ImageView vdmRecallIcon;

  /**
   * One of three TableLayout fields; the recall, transcribe and report-user sets each have one
   * beside their icon and text views.
   */
  @NonNull
  public final TableLayout vdmRecallLayout;

  /**
   * The recall and transcribe sets each carry a second ImageView besides their main icon; the
   * report-user set has none.
   */
  @NonNull
  public final ImageView vdmRecallProIcon;

  @NonNull
  public final TextView vdmRecallText;

  @NonNull
  public final ImageView vdmReportUserIcon;

  @NonNull
  public final TableLayout vdmReportUserLayout;

  @NonNull
  public final TextView vdmReportUserText;

  @NonNull
  public final TextView vdmRevoxbarIcon;

  @NonNull
  public final TextView vdmSaveIcon;

  @NonNull
  public final TextView vdmStarIcon;

  @NonNull
  public final ImageView vdmTranscribeIcon;

  @NonNull
  public final TableLayout vdmTranscribeLayout;

  @NonNull
  public final ImageView vdmTranscribeProIcon;

  @NonNull
  public final TextView vdmTranscribeText;

  @NonNull
  public final TextView vdmTranslateIcon;

  /**
   * Private, so instances come only from bind, after every argument has been found. Many
   * parameters share the TextView or ImageView type, so their order alone decides which field gets
   * which view.
   */
  private VoxDetailButtonBarBinding(@NonNull LinearLayout rootView,
      @NonNull TextView vdmAiSummaryIcon, @NonNull ImageView vdmRecallIcon,
      @NonNull TableLayout vdmRecallLayout, @NonNull ImageView vdmRecallProIcon,
      @NonNull TextView vdmRecallText, @NonNull ImageView vdmReportUserIcon,
      @NonNull TableLayout vdmReportUserLayout, @NonNull TextView vdmReportUserText,
      @NonNull TextView vdmRevoxbarIcon, @NonNull TextView vdmSaveIcon,
      @NonNull TextView vdmStarIcon, @NonNull ImageView vdmTranscribeIcon,
      @NonNull TableLayout vdmTranscribeLayout, @NonNull ImageView vdmTranscribeProIcon,
      @NonNull TextView vdmTranscribeText, @NonNull TextView vdmTranslateIcon) {
    this.rootView = rootView;
    this.vdmAiSummaryIcon = vdmAiSummaryIcon;
    this.vdmRecallIcon = vdmRecallIcon;
    this.vdmRecallLayout = vdmRecallLayout;
    this.vdmRecallProIcon = vdmRecallProIcon;
    this.vdmRecallText = vdmRecallText;
    this.vdmReportUserIcon = vdmReportUserIcon;
    this.vdmReportUserLayout = vdmReportUserLayout;
    this.vdmReportUserText = vdmReportUserText;
    this.vdmRevoxbarIcon = vdmRevoxbarIcon;
    this.vdmSaveIcon = vdmSaveIcon;
    this.vdmStarIcon = vdmStarIcon;
    this.vdmTranscribeIcon = vdmTranscribeIcon;
    this.vdmTranscribeLayout = vdmTranscribeLayout;
    this.vdmTranscribeProIcon = vdmTranscribeProIcon;
    this.vdmTranscribeText = vdmTranscribeText;
    this.vdmTranslateIcon = vdmTranslateIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxDetailButtonBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is detached and has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxDetailButtonBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so the returned root is the bar itself, not the parent. When
    // attachToParent is true, parent must be non-null and the root is added as its last child.
    View root = inflater.inflate(R.layout.vox_detail_button_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxDetailButtonBarBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // Lookups run in declaration order. If vdm_recall_icon is missing, the break leaves id equal
    // to R.id.vdm_recall_icon and every later lookup is skipped.
    missingId: {
      id = R.id.vdm_ai_summary_icon;
      TextView vdmAiSummaryIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmAiSummaryIcon == null) {
        break missingId;
      }

      id = R.id.vdm_recall_icon;
      ImageView vdmRecallIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmRecallIcon == null) {
        break missingId;
      }

      id = R.id.vdm_recall_layout;
      TableLayout vdmRecallLayout = ViewBindings.findChildViewById(rootView, id);
      if (vdmRecallLayout == null) {
        break missingId;
      }

      id = R.id.vdm_recall_pro_icon;
      ImageView vdmRecallProIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmRecallProIcon == null) {
        break missingId;
      }

      id = R.id.vdm_recall_text;
      TextView vdmRecallText = ViewBindings.findChildViewById(rootView, id);
      if (vdmRecallText == null) {
        break missingId;
      }

      id = R.id.vdm_report_user_icon;
      ImageView vdmReportUserIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmReportUserIcon == null) {
        break missingId;
      }

      id = R.id.vdm_report_user_layout;
      TableLayout vdmReportUserLayout = ViewBindings.findChildViewById(rootView, id);
      if (vdmReportUserLayout == null) {
        break missingId;
      }

      id = R.id.vdm_report_user_text;
      TextView vdmReportUserText = ViewBindings.findChildViewById(rootView, id);
      if (vdmReportUserText == null) {
        break missingId;
      }

      id = R.id.vdm_revoxbar_icon;
      TextView vdmRevoxbarIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmRevoxbarIcon == null) {
        break missingId;
      }

      id = R.id.vdm_save_icon;
      TextView vdmSaveIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmSaveIcon == null) {
        break missingId;
      }

      id = R.id.vdm_star_icon;
      TextView vdmStarIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmStarIcon == null) {
        break missingId;
      }

      id = R.id.vdm_transcribe_icon;
      ImageView vdmTranscribeIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmTranscribeIcon == null) {
        break missingId;
      }

      id = R.id.vdm_transcribe_layout;
      TableLayout vdmTranscribeLayout = ViewBindings.findChildViewById(rootView, id);
      if (vdmTranscribeLayout == null) {
        break missingId;
      }

      id = R.id.vdm_transcribe_pro_icon;
      ImageView vdmTranscribeProIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmTranscribeProIcon == null) {
        break missingId;
      }

      id = R.id.vdm_transcribe_text;
      TextView vdmTranscribeText = ViewBindings.findChildViewById(rootView, id);
      if (vdmTranscribeText == null) {
        break missingId;
      }

      id = R.id.vdm_translate_icon;
      TextView vdmTranslateIcon = ViewBindings.findChildViewById(rootView, id);
      if (vdmTranslateIcon == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameters; a swap between neighbours of the
      // same type would compile yet bind the wrong view. The root cast requires a LinearLayout.
      return new VoxDetailButtonBarBinding((LinearLayout) rootView, vdmAiSummaryIcon, vdmRecallIcon,
          vdmRecallLayout, vdmRecallProIcon, vdmRecallText, vdmReportUserIcon, vdmReportUserLayout,
          vdmReportUserText, vdmRevoxbarIcon, vdmSaveIcon, vdmStarIcon, vdmTranscribeIcon,
          vdmTranscribeLayout, vdmTranscribeProIcon, vdmTranscribeText, vdmTranslateIcon);
    }
    // Reached only through a break. It turns the remembered ID into its full resource name, e.g.
    // one ending in id/vdm_translate_icon when that last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
