/*
 * Binds the receipts_list_fragment layout, a FrameLayout root with an empty-state TextView and a
 * RecyclerView, into typed fields. inflate creates the tree, optionally adds it to a parent, and
 * passes the root to bind. bind resolves both children by id and then either builds the binding or
 * throws a NullPointerException with the missing id's resource name.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ReceiptsListFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Resolved from the msg_detail_receiptsfragment_emptyview id. Nothing in this binding changes
   * the visibility of this view or of the list, so choosing which one is shown falls to the code
   * that holds the binding.
   */
  @NonNull
  public final TextView msgDetailReceiptsfragmentEmptyview;

  @NonNull
  public final RecyclerView msgDetailReceiptsfragmentRecyclerview;

  private ReceiptsListFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull TextView msgDetailReceiptsfragmentEmptyview,
      @NonNull RecyclerView msgDetailReceiptsfragmentRecyclerview) {
    this.rootView = rootView;
    this.msgDetailReceiptsfragmentEmptyview = msgDetailReceiptsfragmentEmptyview;
    this.msgDetailReceiptsfragmentRecyclerview = msgDetailReceiptsfragmentRecyclerview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReceiptsListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root gets no parent layout params and is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReceiptsListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.receipts_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReceiptsListFragmentBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    missingId: {
      TextView msgDetailReceiptsfragmentEmptyview = ViewBindings.findChildViewById(rootView, R.id.msg_detail_receiptsfragment_emptyview);
      if (msgDetailReceiptsfragmentEmptyview == null) {
        id = R.id.msg_detail_receiptsfragment_emptyview;
        break missingId;
      }

      RecyclerView msgDetailReceiptsfragmentRecyclerview = ViewBindings.findChildViewById(rootView, R.id.msg_detail_receiptsfragment_recyclerview);
      if (msgDetailReceiptsfragmentRecyclerview == null) {
        id = R.id.msg_detail_receiptsfragment_recyclerview;
        break missingId;
      }

      return new ReceiptsListFragmentBinding((FrameLayout) rootView,
          msgDetailReceiptsfragmentEmptyview, msgDetailReceiptsfragmentRecyclerview);
    }
    // Reached only through a break. If both children are missing, id holds the empty view's id,
    // because that view is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
