/*
 * Binds the participants_view layout, whose RelativeLayout root must contain a GridView. The
 * single-argument inflate delegates with a null parent, the three-argument inflate creates the
 * view tree, and bind resolves the GridView, failing with a NullPointerException that carries the
 * resource name when it cannot be found.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ParticipantsViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GridView pvParticipantsGridView;

  private ParticipantsViewBinding(@NonNull RelativeLayout rootView,
      @NonNull GridView pvParticipantsGridView) {
    this.rootView = rootView;
    this.pvParticipantsGridView = pvParticipantsGridView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantsViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.participants_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantsViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.pv_participantsGridView;
      // Searches rootView's children for the id and yields null when none matches, which sends
      // control to the throw below.
      GridView pvParticipantsGridView = ViewBindings.findChildViewById(rootView, id);
      if (pvParticipantsGridView == null) {
        break missingId;
      }

      return new ParticipantsViewBinding((RelativeLayout) rootView, pvParticipantsGridView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
