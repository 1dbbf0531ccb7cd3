package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Holds the views of R.layout.cdl_live_counter_bar. bind throws rather than return a binding with
 * a missing view.
 */
public final class CdlLiveCounterBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cdlLiveCounterText;

  private CdlLiveCounterBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView cdlLiveCounterText) {
    this.rootView = rootView;
    this.cdlLiveCounterText = cdlLiveCounterText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CdlLiveCounterBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CdlLiveCounterBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cdl_live_counter_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CdlLiveCounterBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cdl_live_counter_text;
      TextView cdlLiveCounterText = ViewBindings.findChildViewById(rootView, id);
      if (cdlLiveCounterText == null) {
        break missingId;
      }

      return new CdlLiveCounterBarBinding((RelativeLayout) rootView, cdlLiveCounterText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
