/*
 * Inflates the message_receipts_fragment layout and binds its LinearLayout root with a required
 * ViewPager and a required TabLayout found beneath it. Both inflate overloads end in bind, which
 * looks the two views up in order. bind throws a NullPointerException naming the first id not
 * found, so a returned binding always has both fields set.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvibex.lanvodex.R;

public final class MessageReceiptsFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager msgDetailReceiptsfragmentPageradapter;

  @NonNull
  public final TabLayout msgDetailReceiptsfragmentTablayout;

  private MessageReceiptsFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ViewPager msgDetailReceiptsfragmentPageradapter,
      @NonNull TabLayout msgDetailReceiptsfragmentTablayout) {
    this.rootView = rootView;
    this.msgDetailReceiptsfragmentPageradapter = msgDetailReceiptsfragmentPageradapter;
    this.msgDetailReceiptsfragmentTablayout = msgDetailReceiptsfragmentTablayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageReceiptsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageReceiptsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching stays false so the inflater returns the layout root itself, which is what bind
    // expects; the parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.message_receipts_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageReceiptsFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The pager is looked up before the tab layout. If both are missing, only the pager's id is
    // reported, because the first null breaks out before the second lookup runs.
    missingId: {
      id = R.id.msg_detail_receiptsfragment_pageradapter;
      ViewPager msgDetailReceiptsfragmentPageradapter = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailReceiptsfragmentPageradapter == null) {
        break missingId;
      }

      id = R.id.msg_detail_receiptsfragment_tablayout;
      TabLayout msgDetailReceiptsfragmentTablayout = ViewBindings.findChildViewById(rootView, id);
      if (msgDetailReceiptsfragmentTablayout == null) {
        break missingId;
      }

      // getRoot returns a LinearLayout, so this cast throws ClassCastException for a root of any
      // other class.
      return new MessageReceiptsFragmentBinding((LinearLayout) rootView,
          msgDetailReceiptsfragmentPageradapter, msgDetailReceiptsfragmentTablayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
