/*
 * Binds the timeline_cell_content layout, which holds six ViewStub placeholders, one each for
 * audio, file, GIF, image, text and video bodies. Unlike the other bindings, inflate adds the
 * layout's views directly into a required parent and binds the parent itself, so the binding's
 * root is the caller's container. bind finds all six stubs in order and throws, naming the first
 * missing id.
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

public final class TimelineCellContentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ViewStub cdlAudioStub;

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

  private TimelineCellContentBinding(@NonNull View rootView, @NonNull ViewStub cdlAudioStub,
      @NonNull ViewStub cdlFileshareStub, @NonNull ViewStub cdlImageGifStub,
      @NonNull ViewStub cdlImageStub, @NonNull ViewStub cdlTextStub,
      @NonNull ViewStub cdlVideoStub) {
    this.rootView = rootView;
    this.cdlAudioStub = cdlAudioStub;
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
  public static TimelineCellContentBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at runtime, so this fails early with a named exception before any
    // inflation work.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater attaches the inflated views to
    // parent, so the stubs become children of parent itself.
    inflater.inflate(R.layout.timeline_cell_content, parent);
    // Binding parent rather than a new view means getRoot() returns the container passed in.
    return bind(parent);
  }

  @NonNull
  public static TimelineCellContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A ViewStub replaces itself in its parent when inflated, so bind only succeeds on a tree
      // whose stubs are all still in place. Once any stub has been inflated, binding the tree
      // again throws for that stub's id.
      ViewStub cdlAudioStub = ViewBindings.findChildViewById(rootView, R.id.cdl_audio_stub);
      if (cdlAudioStub == null) {
        id = R.id.cdl_audio_stub;
        break missingId;
      }

      ViewStub cdlFileshareStub = ViewBindings.findChildViewById(rootView, R.id.cdl_fileshare_stub);
      if (cdlFileshareStub == null) {
        id = R.id.cdl_fileshare_stub;
        break missingId;
      }

      ViewStub cdlImageGifStub = ViewBindings.findChildViewById(rootView, R.id.cdl_image_gif_stub);
      if (cdlImageGifStub == null) {
        id = R.id.cdl_image_gif_stub;
        break missingId;
      }

      ViewStub cdlImageStub = ViewBindings.findChildViewById(rootView, R.id.cdl_image_stub);
      if (cdlImageStub == null) {
        id = R.id.cdl_image_stub;
        break missingId;
      }

      ViewStub cdlTextStub = ViewBindings.findChildViewById(rootView, R.id.cdl_text_stub);
      if (cdlTextStub == null) {
        id = R.id.cdl_text_stub;
        break missingId;
      }

      ViewStub cdlVideoStub = ViewBindings.findChildViewById(rootView, R.id.cdl_video_stub);
      if (cdlVideoStub == null) {
        id = R.id.cdl_video_stub;
        break missingId;
      }

      // rootView is stored as a plain View with no cast, so any container type works as the root
      // here.
      return new TimelineCellContentBinding(rootView, cdlAudioStub, cdlFileshareStub,
          cdlImageGifStub, cdlImageStub, cdlTextStub, cdlVideoStub);
    }
    // Reports the first missing stub's resource name; later stubs are not checked once one is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
