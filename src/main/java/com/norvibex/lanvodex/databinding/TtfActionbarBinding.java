/*
 * Binds the ttf action bar layout: a relative layout root with a back image button, done and
 * select-all buttons, and a title text. Either inflate overload inflates the layout and hands the
 * root to bind. bind resolves the four children by id in order and returns a binding holding them,
 * or throws a NullPointerException naming the first id it could not find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TtfActionbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton ttfBack;

  @NonNull
  public final Button ttfDone;

  @NonNull
  public final Button ttfSelectAll;

  @NonNull
  public final TextView ttfTitle;

  /**
   * Private, so bind is the only path that creates an instance, and all four child fields are then
   * non-null.
   */
  private TtfActionbarBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton ttfBack,
      @NonNull Button ttfDone, @NonNull Button ttfSelectAll, @NonNull TextView ttfTitle) {
    this.rootView = rootView;
    this.ttfBack = ttfBack;
    this.ttfDone = ttfDone;
    this.ttfSelectAll = ttfSelectAll;
    this.ttfTitle = ttfTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TtfActionbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TtfActionbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the root take layout params from parent while still
    // returning the root itself. The explicit addView then attaches it on request, and that step
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.ttf_actionbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TtfActionbarBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.ttf_back;
      // The result is cast to ImageButton on assignment, so a wrongly typed view with this id
      // throws ClassCastException rather than being reported as missing.
      ImageButton ttfBack = ViewBindings.findChildViewById(rootView, id);
      if (ttfBack == null) {
        break missingId;
      }

      id = R.id.ttf_done;
      Button ttfDone = ViewBindings.findChildViewById(rootView, id);
      if (ttfDone == null) {
        break missingId;
      }

      id = R.id.ttf_select_all;
      Button ttfSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (ttfSelectAll == null) {
        break missingId;
      }

      id = R.id.ttf_title;
      TextView ttfTitle = ViewBindings.findChildViewById(rootView, id);
      if (ttfTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a RelativeLayout; it runs
      // only after all four lookups succeed.
      return new TtfActionbarBinding((RelativeLayout) rootView, ttfBack, ttfDone, ttfSelectAll,
          ttfTitle);
    }
    // id holds the last lookup tried, which is the missing one. If both done and title are absent,
    // the search stops at ttf_done, and ttf_title is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
