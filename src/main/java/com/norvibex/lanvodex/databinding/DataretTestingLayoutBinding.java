/*
 * Binds the dataret_testing_layout screen: a RelativeLayout root with sections, two buttons, a
 * ListView, a SeekBar, a divider and several TextViews for data-retention values. Callers either
 * inflate it, which optionally attaches it to a parent and then binds, or pass an existing root
 * straight to bind. bind resolves fifteen child ids one after another under the root and fills
 * rootId from the root itself, so the constructor receives the root twice. Any absent child ends
 * the lookup chain and raises a NullPointerException naming that child's resource.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class DataretTestingLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomsection;

  @NonNull
  public final Button copyToClipBoard;

  @NonNull
  public final ListView dataRetContainer;

  /**
   * This is a RelativeLayout, not a list widget; the ListView is dataRetContainer.
   */
  @NonNull
  public final RelativeLayout dataRetList;

  @NonNull
  public final TextView dataRetString;

  @NonNull
  public final SeekBar dataSeekBar;

  @NonNull
  public final TextView dataretHighestPostedMessage;

  @NonNull
  public final TextView dataretHighestPostedTime;

  @NonNull
  public final TextView dataretHighwaterMark;

  @NonNull
  public final TextView dataretTestingTimestampString;

  @NonNull
  public final TextView dataretTestingTimestampValue;

  @NonNull
  public final View divider;

  /**
   * This is not looked up by id. bind assigns the root view here, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final RelativeLayout rootId;

  @NonNull
  public final Button stSimulateBtn;

  @NonNull
  public final TextView textSetValue;

  @NonNull
  public final RelativeLayout topSection;

  /**
   * The parameters follow the field order exactly. Several share the type TextView or
   * RelativeLayout, so swapping two arguments would still compile but would bind views to the
   * wrong fields.
   */
  private DataretTestingLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bottomsection, @NonNull Button copyToClipBoard,
      @NonNull ListView dataRetContainer, @NonNull RelativeLayout dataRetList,
      @NonNull TextView dataRetString, @NonNull SeekBar dataSeekBar,
      @NonNull TextView dataretHighestPostedMessage, @NonNull TextView dataretHighestPostedTime,
      @NonNull TextView dataretHighwaterMark, @NonNull TextView dataretTestingTimestampString,
      @NonNull TextView dataretTestingTimestampValue, @NonNull View divider,
      @NonNull RelativeLayout rootId, @NonNull Button stSimulateBtn,
      @NonNull TextView textSetValue, @NonNull RelativeLayout topSection) {
    this.rootView = rootView;
    this.bottomsection = bottomsection;
    this.copyToClipBoard = copyToClipBoard;
    this.dataRetContainer = dataRetContainer;
    this.dataRetList = dataRetList;
    this.dataRetString = dataRetString;
    this.dataSeekBar = dataSeekBar;
    this.dataretHighestPostedMessage = dataretHighestPostedMessage;
    this.dataretHighestPostedTime = dataretHighestPostedTime;
    this.dataretHighwaterMark = dataretHighwaterMark;
    this.dataretTestingTimestampString = dataretTestingTimestampString;
    this.dataretTestingTimestampValue = dataretTestingTimestampValue;
    this.divider = divider;
    this.rootId = rootId;
    this.stSimulateBtn = stSimulateBtn;
    this.textSetValue = textSetValue;
    this.topSection = topSection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DataretTestingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DataretTestingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params at this point. Attaching happens below and requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dataret_testing_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataretTestingLayoutBinding bind(@NonNull View rootView) {
    // id always holds the id currently being resolved, so the message after the block names the
    // first missing view. For example, if data_seekBar is absent, the five earlier lookups
    // succeed, id is set to R.id.data_seekBar, and the throw reports that name.
    int id;
    missingId: {
      id = R.id.bottomsection;
      RelativeLayout bottomsection = ViewBindings.findChildViewById(rootView, id);
      if (bottomsection == null) {
        break missingId;
      }

      id = R.id.copy_to_clipBoard;
      Button copyToClipBoard = ViewBindings.findChildViewById(rootView, id);
      if (copyToClipBoard == null) {
        break missingId;
      }

      id = R.id.data_ret_container;
      ListView dataRetContainer = ViewBindings.findChildViewById(rootView, id);
      if (dataRetContainer == null) {
        break missingId;
      }

      id = R.id.data_ret_list;
      RelativeLayout dataRetList = ViewBindings.findChildViewById(rootView, id);
      if (dataRetList == null) {
        break missingId;
      }

      id = R.id.data_ret_string;
      TextView dataRetString = ViewBindings.findChildViewById(rootView, id);
      if (dataRetString == null) {
        break missingId;
      }

      id = R.id.data_seekBar;
      SeekBar dataSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (dataSeekBar == null) {
        break missingId;
      }

      id = R.id.dataret_highest_posted_message;
      TextView dataretHighestPostedMessage = ViewBindings.findChildViewById(rootView, id);
      if (dataretHighestPostedMessage == null) {
        break missingId;
      }

      id = R.id.dataret_highest_posted_time;
      TextView dataretHighestPostedTime = ViewBindings.findChildViewById(rootView, id);
      if (dataretHighestPostedTime == null) {
        break missingId;
      }

      id = R.id.dataret_highwater_mark;
      TextView dataretHighwaterMark = ViewBindings.findChildViewById(rootView, id);
      if (dataretHighwaterMark == null) {
        break missingId;
      }

      id = R.id.dataret_testing_timestamp_string;
      TextView dataretTestingTimestampString = ViewBindings.findChildViewById(rootView, id);
      if (dataretTestingTimestampString == null) {
        break missingId;
      }

      id = R.id.dataret_testing_timestamp_value;
      TextView dataretTestingTimestampValue = ViewBindings.findChildViewById(rootView, id);
      if (dataretTestingTimestampValue == null) {
        break missingId;
      }

      id = R.id.divider;
      // The lookup is typed as plain View, so any view class carrying R.id.divider satisfies it.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root is reused rather than searched for, so rootId can never be missing and leaves id
      // unchanged. A ClassCastException arises here if the root is not a RelativeLayout.
      RelativeLayout rootId = (RelativeLayout) rootView;

      id = R.id.st_simulate_btn;
      Button stSimulateBtn = ViewBindings.findChildViewById(rootView, id);
      if (stSimulateBtn == null) {
        break missingId;
      }

      id = R.id.text_setValue;
      TextView textSetValue = ViewBindings.findChildViewById(rootView, id);
      if (textSetValue == null) {
        break missingId;
      }

      id = R.id.top_section;
      RelativeLayout topSection = ViewBindings.findChildViewById(rootView, id);
      if (topSection == null) {
        break missingId;
      }

      // rootView is cast again for the private root field, so it and rootId refer to one view.
      return new DataretTestingLayoutBinding((RelativeLayout) rootView, bottomsection,
          copyToClipBoard, dataRetContainer, dataRetList, dataRetString, dataSeekBar,
          dataretHighestPostedMessage, dataretHighestPostedTime, dataretHighwaterMark,
          dataretTestingTimestampString, dataretTestingTimestampValue, divider, rootId,
          stSimulateBtn, textSetValue, topSection);
    }
    // getResourceName turns the numeric id into its package:type/entry form, which makes the error
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
