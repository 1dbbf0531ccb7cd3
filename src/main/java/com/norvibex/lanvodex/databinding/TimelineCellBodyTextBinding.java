/*
 * Binds the text message body: a LinearLayout root containing the cdlBody TextView. inflate
 * creates the views and passes them to bind, which looks up cdlBody once and throws, naming the
 * id, if it is absent. A returned binding therefore always holds a non-null text view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TimelineCellBodyTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cdlBody;

  private TimelineCellBodyTextBinding(@NonNull LinearLayout rootView, @NonNull TextView cdlBody) {
    this.rootView = rootView;
    this.cdlBody = cdlBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBodyTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBodyTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so parent only determines layout params. The addView below does
    // the attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.timeline_cell_body_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBodyTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById searches the root's descendants for cdl_body and returns null if none
      // matches, which leads to the exception below.
      TextView cdlBody = ViewBindings.findChildViewById(rootView, R.id.cdl_body);
      if (cdlBody == null) {
        id = R.id.cdl_body;
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; the text view itself may sit at
      // any depth below it.
      return new TimelineCellBodyTextBinding((LinearLayout) rootView, cdlBody);
    }
    // Turns the recorded id into its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
