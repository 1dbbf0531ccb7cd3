/*
 * Binds the audio message body: a RelativeLayout root that is also exposed as cdlAudioBody, a
 * TextView, a ProgressBar spinner, a play ImageButton and a SeekBar. bind resolves the four
 * children in order and throws, naming the first missing id. The root is never looked up and
 * cannot be reported missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TimelineCellBodyAudioBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout cdlAudioBody;

  @NonNull
  public final TextView cdlBody;

  @NonNull
  public final ProgressBar cdlLoadingSpinner;

  @NonNull
  public final ImageButton cdlPlayButton;

  @NonNull
  public final SeekBar cdlProgressBar;

  private TimelineCellBodyAudioBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout cdlAudioBody, @NonNull TextView cdlBody,
      @NonNull ProgressBar cdlLoadingSpinner, @NonNull ImageButton cdlPlayButton,
      @NonNull SeekBar cdlProgressBar) {
    this.rootView = rootView;
    this.cdlAudioBody = cdlAudioBody;
    this.cdlBody = cdlBody;
    this.cdlLoadingSpinner = cdlLoadingSpinner;
    this.cdlPlayButton = cdlPlayButton;
    this.cdlProgressBar = cdlProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBodyAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBodyAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so parent only contributes layout params. If attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.timeline_cell_body_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBodyAudioBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // cdlAudioBody is the root view itself, cast rather than searched for, so the layout's root
      // must be a RelativeLayout.
      RelativeLayout cdlAudioBody = (RelativeLayout) rootView;

      TextView cdlBody = ViewBindings.findChildViewById(rootView, R.id.cdl_body);
      if (cdlBody == null) {
        id = R.id.cdl_body;
        break missingId;
      }

      // findChildViewById returns null when no descendant has this id, which routes control to the
      // shared exception with cdl_loading_spinner as the reported id.
      ProgressBar cdlLoadingSpinner = ViewBindings.findChildViewById(rootView, R.id.cdl_loading_spinner);
      if (cdlLoadingSpinner == null) {
        id = R.id.cdl_loading_spinner;
        break missingId;
      }

      // These ids use mixed case (cdl_playButton, cdl_progressBar), unlike the other snake_case
      // ids, so a layout change must keep exactly this spelling.
      ImageButton cdlPlayButton = ViewBindings.findChildViewById(rootView, R.id.cdl_playButton);
      if (cdlPlayButton == null) {
        id = R.id.cdl_playButton;
        break missingId;
      }

      SeekBar cdlProgressBar = ViewBindings.findChildViewById(rootView, R.id.cdl_progressBar);
      if (cdlProgressBar == null) {
        id = R.id.cdl_progressBar;
        break missingId;
      }

      // Root and cdlAudioBody are the same RelativeLayout instance, so visibility or layout
      // changes through either field apply to the whole audio body.
      return new TimelineCellBodyAudioBinding(cdlAudioBody, cdlAudioBody, cdlBody,
          cdlLoadingSpinner, cdlPlayButton, cdlProgressBar);
    }
    // Only reached after a break; id holds the first missing view's id, turned into a readable
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
