/*
 * Binds the test_cell layout, a RelativeLayout root holding four TextViews with IDs vw_From,
 * vw_msgId, vw_text and vw_timeStamp. inflate inflates the layout and passes it to bind. bind
 * resolves the four views in that order and builds the holder only when all are present. The
 * fields only hold references; filling the text views is left to the caller.
 */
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

public final class TestCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView vwFrom;

  @NonNull
  public final TextView vwMsgId;

  @NonNull
  public final TextView vwText;

  @NonNull
  public final TextView vwTimeStamp;

  private TestCellBinding(@NonNull RelativeLayout rootView, @NonNull TextView vwFrom,
      @NonNull TextView vwMsgId, @NonNull TextView vwText, @NonNull TextView vwTimeStamp) {
    this.rootView = rootView;
    this.vwFrom = vwFrom;
    this.vwMsgId = vwMsgId;
    this.vwText = vwText;
    this.vwTimeStamp = vwTimeStamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the layout root, not parent, comes back for bind; parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.test_cell, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestCellBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Lookups run in field order; the first one that returns null leaves its ID in id and jumps
      // to the throw.
      id = R.id.vw_From;
      TextView vwFrom = ViewBindings.findChildViewById(rootView, id);
      if (vwFrom == null) {
        break missingId;
      }

      id = R.id.vw_msgId;
      TextView vwMsgId = ViewBindings.findChildViewById(rootView, id);
      if (vwMsgId == null) {
        break missingId;
      }

      id = R.id.vw_text;
      TextView vwText = ViewBindings.findChildViewById(rootView, id);
      if (vwText == null) {
        break missingId;
      }

      id = R.id.vw_timeStamp;
      TextView vwTimeStamp = ViewBindings.findChildViewById(rootView, id);
      if (vwTimeStamp == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root type fails with
      // ClassCastException.
      return new TestCellBinding((RelativeLayout) rootView, vwFrom, vwMsgId, vwText, vwTimeStamp);
    }
    // Resolves the numeric ID that failed into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
