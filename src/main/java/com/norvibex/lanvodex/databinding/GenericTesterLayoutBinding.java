/*
 * Holds typed references to the views of the generic_tester_layout resource: a RelativeLayout root
 * with two buttons, a VideoView and a status TextView. The constructor is private, so callers get
 * an instance only through inflate or bind. inflate builds the view tree and hands it to bind,
 * which looks up each child by id and throws a NullPointerException naming the first one it cannot
 * find. The root is also stored as rootId, so both fields point at the same RelativeLayout.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class GenericTesterLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnTest;

  /**
   * Same object as the root: bind casts rootView itself rather than searching for a child, so
   * rootId and getRoot() are identical.
   */
  @NonNull
  public final RelativeLayout rootId;

  @NonNull
  public final VideoView testVid;

  @NonNull
  public final TextView txtStatus;

  private GenericTesterLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Button btnClear,
      @NonNull Button btnTest, @NonNull RelativeLayout rootId, @NonNull VideoView testVid,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnTest = btnTest;
    this.rootId = rootId;
    this.testVid = testVid;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GenericTesterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GenericTesterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it; attaching is
    // left to the explicit addView below. So when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.generic_tester_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GenericTesterLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that was not found.
    int id;
    missingId: {
      id = R.id.btn_clear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_test;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a RelativeLayout fails here
      // with ClassCastException instead of the missing-view message.
      RelativeLayout rootId = (RelativeLayout) rootView;

      id = R.id.test_vid;
      VideoView testVid = ViewBindings.findChildViewById(rootView, id);
      if (testVid == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      return new GenericTesterLayoutBinding((RelativeLayout) rootView, btnClear, btnTest, rootId,
          testVid, txtStatus);
    }
    // Turns the numeric id into its resource name for the message, e.g.
    // "com.norvibex.lanvodex:id/btn_test" when btn_clear exists but btn_test does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
