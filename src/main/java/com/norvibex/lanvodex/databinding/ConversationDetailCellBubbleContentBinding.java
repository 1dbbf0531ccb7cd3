/*
 * Binds the seven ViewStub placeholders of conversation_detail_cell_bubble_content and exposes
 * them as fields. Unlike the body bindings, inflate adds the layout's views straight into the
 * supplied parent and binds that parent. The root is therefore the caller's container rather than
 * a view of this layout, and there is no detached variant. bind looks up the stubs in a fixed
 * order and throws at the first one that is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConversationDetailCellBubbleContentBinding implements ViewBinding {
  /**
   * The parent given to inflate, or whatever view bind is called with. It is kept as a plain View,
   * so no cast happens.
   */
  @NonNull
  private final View rootView;

  /**
   * The field keeps pointing at the stub even after ViewStub.inflate has removed it from the
   * hierarchy.
   */
  @NonNull
  public final ViewStub cdlAudioStub;

  @NonNull
  public final ViewStub cdlChatSummaryStub;

  @NonNull
  public final ViewStub cdlFileshareStub;

  @NonNull
  public final ViewStub cdlImageGifStub;

  @NonNull
  public final ViewStub cdlImageStub;

  @NonNull
  public final ViewStub cdlTextStub;

  @NonNull
  public final ViewStub cdlVideoStub;

  private ConversationDetailCellBubbleContentBinding(@NonNull View rootView,
      @NonNull ViewStub cdlAudioStub, @NonNull ViewStub cdlChatSummaryStub,
      @NonNull ViewStub cdlFileshareStub, @NonNull ViewStub cdlImageGifStub,
      @NonNull ViewStub cdlImageStub, @NonNull ViewStub cdlTextStub,
      @NonNull ViewStub cdlVideoStub) {
    this.rootView = rootView;
    this.cdlAudioStub = cdlAudioStub;
    this.cdlChatSummaryStub = cdlChatSummaryStub;
    this.cdlFileshareStub = cdlFileshareStub;
    this.cdlImageGifStub = cdlImageGifStub;
    this.cdlImageStub = cdlImageStub;
    this.cdlTextStub = cdlTextStub;
    this.cdlVideoStub = cdlVideoStub;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationDetailCellBubbleContentBinding inflate(
      @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The explicit check makes a null parent fail with the message parent before anything is
    // inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no flag, the inflater attaches the layout's views to parent.
    inflater.inflate(R.layout.conversation_detail_cell_bubble_content, parent);
    // bind searches parent, so the stubs are found among everything the parent holds, not only
    // among views from this layout.
    return bind(parent);
  }

  @NonNull
  public static ConversationDetailCellBubbleContentBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found when the block is left early.
    int id;
    missingId: {
      id = R.id.cdl_audio_stub;
      ViewStub cdlAudioStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlAudioStub == null) {
        break missingId;
      }

      id = R.id.cdl_chat_summary_stub;
      ViewStub cdlChatSummaryStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlChatSummaryStub == null) {
        break missingId;
      }

      id = R.id.cdl_fileshare_stub;
      ViewStub cdlFileshareStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlFileshareStub == null) {
        break missingId;
      }

      id = R.id.cdl_image_gif_stub;
      ViewStub cdlImageGifStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlImageGifStub == null) {
        break missingId;
      }

      id = R.id.cdl_image_stub;
      ViewStub cdlImageStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlImageStub == null) {
        break missingId;
      }

      id = R.id.cdl_text_stub;
      ViewStub cdlTextStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlTextStub == null) {
        break missingId;
      }

      id = R.id.cdl_video_stub;
      ViewStub cdlVideoStub = ViewBindings.findChildViewById(rootView, id);
      if (cdlVideoStub == null) {
        break missingId;
      }

      // rootView is passed through as is; no ConstraintLayout cast is needed here.
      return new ConversationDetailCellBubbleContentBinding(rootView, cdlAudioStub,
          cdlChatSummaryStub, cdlFileshareStub, cdlImageGifStub, cdlImageStub, cdlTextStub,
          cdlVideoStub);
    }
    // Example: if cdl_audio_stub through cdl_image_gif_stub are found but cdl_image_stub is not,
    // id is R.id.cdl_image_stub and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
