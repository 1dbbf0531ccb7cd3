/*
 * Binds the file message body: a RelativeLayout root holding two TextViews (cdlBody and
 * cdlBodySize) and the cdlFileshareIcon ImageView. Both inflate overloads end in bind, which looks
 * up the three children once in a fixed order. If any is absent it throws a NullPointerException
 * naming the first missing id, so a returned binding always has all fields set.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TimelineCellBodyFileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cdlBody;

  @NonNull
  public final TextView cdlBodySize;

  @NonNull
  public final ImageView cdlFileshareIcon;

  private TimelineCellBodyFileBinding(@NonNull RelativeLayout rootView, @NonNull TextView cdlBody,
      @NonNull TextView cdlBodySize, @NonNull ImageView cdlFileshareIcon) {
    this.rootView = rootView;
    this.cdlBody = cdlBody;
    this.cdlBodySize = cdlBodySize;
    this.cdlFileshareIcon = cdlFileshareIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBodyFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBodyFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false; parent only supplies layout params, and addView then
    // attaches the view when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.timeline_cell_body_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBodyFileBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in order body, size, icon. A layout lacking both the size and the icon reports
    // only cdl_body_size.
    missingId: {
      TextView cdlBody = ViewBindings.findChildViewById(rootView, R.id.cdl_body);
      if (cdlBody == null) {
        id = R.id.cdl_body;
        break missingId;
      }

      TextView cdlBodySize = ViewBindings.findChildViewById(rootView, R.id.cdl_body_size);
      if (cdlBodySize == null) {
        id = R.id.cdl_body_size;
        break missingId;
      }

      ImageView cdlFileshareIcon = ViewBindings.findChildViewById(rootView, R.id.cdl_fileshare_icon);
      if (cdlFileshareIcon == null) {
        id = R.id.cdl_fileshare_icon;
        break missingId;
      }

      // The cast happens only after all children are found, and it requires the layout's root to
      // be a RelativeLayout.
      return new TimelineCellBodyFileBinding((RelativeLayout) rootView, cdlBody, cdlBodySize,
          cdlFileshareIcon);
    }
    // Builds the message from the resource name of the recorded id rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
