package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Holds typed references to the views of the message_detail_fragment layout. All five child views
 * are required, and they are looked up once, when the binding is built.
 */
public final class MessageDetailFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout msgDetailActionbuttonsFragment;

  @NonNull
  public final ConstraintLayout msgDetailConstraintLayout;

  @NonNull
  public final FrameLayout msgDetailMapsfragment;

  @NonNull
  public final FrameLayout msgDetailMsgfragment;

  @NonNull
  public final FrameLayout msgDetailReceiptsfragment;

  private MessageDetailFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout msgDetailActionbuttonsFragment,
      @NonNull ConstraintLayout msgDetailConstraintLayout,
      @NonNull FrameLayout msgDetailMapsfragment, @NonNull FrameLayout msgDetailMsgfragment,
      @NonNull FrameLayout msgDetailReceiptsfragment) {
    this.rootView = rootView;
    this.msgDetailActionbuttonsFragment = msgDetailActionbuttonsFragment;
    this.msgDetailConstraintLayout = msgDetailConstraintLayout;
    this.msgDetailMapsfragment = msgDetailMapsfragment;
    this.msgDetailMsgfragment = msgDetailMsgfragment;
    this.msgDetailReceiptsfragment = msgDetailReceiptsfragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout params while bind() still
    // receives the layout's own root. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.message_detail_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageDetailFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so a break leaves the ID of the first missing view for
    // the error below. Views after it are never looked up.
    missingId: {
      id = R.id.msg_detail_actionbuttons_fragment;
      FrameLayout msgDetailActionbuttonsFragment = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailActionbuttonsFragment == null) {
        break missingId;
      }

      id = R.id.msg_detail_constraint_layout;
      ConstraintLayout msgDetailConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailConstraintLayout == null) {
        break missingId;
      }

      id = R.id.msg_detail_mapsfragment;
      FrameLayout msgDetailMapsfragment = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailMapsfragment == null) {
        break missingId;
      }

      id = R.id.msg_detail_msgfragment;
      FrameLayout msgDetailMsgfragment = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailMsgfragment == null) {
        break missingId;
      }

      id = R.id.msg_detail_receiptsfragment;
      FrameLayout msgDetailReceiptsfragment = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailReceiptsfragment == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new MessageDetailFragmentBinding((LinearLayout) rootView,
          msgDetailActionbuttonsFragment, msgDetailConstraintLayout, msgDetailMapsfragment,
          msgDetailMsgfragment, msgDetailReceiptsfragment);
    }
    // Resolves the numeric ID to its resource name so the exception names the view rather than a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
