/*
 * Gives typed access to the views of the cdl_playback_bar layout: a RelativeLayout root plus two
 * TextViews and two ImageButtons. Both inflate overloads inflate the layout and then pass its root
 * to bind, while callers that already hold the inflated view call bind directly. bind looks up
 * each child by id in a fixed order and throws before building the object if any is absent, so
 * every field of a returned binding is non-null.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class CdlPlaybackBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView, since bind casts the root itself instead of searching
   * for a child.
   */
  @NonNull
  public final RelativeLayout ttbPlaybackBar;

  @NonNull
  public final TextView ttbPlaybackLoudness;

  @NonNull
  public final TextView ttbPlaybackSpeed;

  @NonNull
  public final ImageButton ttbPlaybackStop;

  @NonNull
  public final ImageButton ttbTextButton;

  private CdlPlaybackBarBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout ttbPlaybackBar, @NonNull TextView ttbPlaybackLoudness,
      @NonNull TextView ttbPlaybackSpeed, @NonNull ImageButton ttbPlaybackStop,
      @NonNull ImageButton ttbTextButton) {
    this.rootView = rootView;
    this.ttbPlaybackBar = ttbPlaybackBar;
    this.ttbPlaybackLoudness = ttbPlaybackLoudness;
    this.ttbPlaybackSpeed = ttbPlaybackSpeed;
    this.ttbPlaybackStop = ttbPlaybackStop;
    this.ttbTextButton = ttbTextButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CdlPlaybackBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CdlPlaybackBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached and then added by hand, so when attachToParent is
    // true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.cdl_playback_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CdlPlaybackBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // id is set again before every lookup, so a break leaves it naming the view that was just not
    // found; the only way to reach the code after the block is such a break.
    missingId: {
      // A root that is not a RelativeLayout fails here with ClassCastException, before any child
      // lookup runs.
      RelativeLayout ttbPlaybackBar = (RelativeLayout) rootView;

      id = R.id.ttb_playback_loudness;
      TextView ttbPlaybackLoudness = ViewBindings.findChildViewById(rootView, id);
      if (ttbPlaybackLoudness == null) {
        break missingId;
      }

      id = R.id.ttb_playback_speed;
      TextView ttbPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (ttbPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.ttb_playback_stop;
      ImageButton ttbPlaybackStop = ViewBindings.findChildViewById(rootView, id);
      if (ttbPlaybackStop == null) {
        break missingId;
      }

      id = R.id.ttb_textButton;
      ImageButton ttbTextButton = ViewBindings.findChildViewById(rootView, id);
      if (ttbTextButton == null) {
        break missingId;
      }

      return new CdlPlaybackBarBinding((RelativeLayout) rootView, ttbPlaybackBar,
          ttbPlaybackLoudness, ttbPlaybackSpeed, ttbPlaybackStop, ttbTextButton);
    }
    // Turns the numeric id into its resource name, a package:type/entry string, so the message
    // names the missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
