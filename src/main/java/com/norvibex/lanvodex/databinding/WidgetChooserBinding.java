/*
 * Binds a chooser layout with a RelativeLayout root to an empty-state ViewStub and two list views:
 * a plain ListView and a DynamicListView. inflate builds R.layout.widget_chooser and passes it to
 * bind. bind finds the three views in order and throws, naming the first ID it cannot find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.DynamicListView;

public final class WidgetChooserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewStub empty;

  @NonNull
  public final ListView wdgtLstConvoChooser;

  @NonNull
  public final DynamicListView wdgtLstConvoReorder;

  private WidgetChooserBinding(@NonNull RelativeLayout rootView, @NonNull ViewStub empty,
      @NonNull ListView wdgtLstConvoChooser, @NonNull DynamicListView wdgtLstConvoReorder) {
    this.rootView = rootView;
    this.empty = empty;
    this.wdgtLstConvoChooser = wdgtLstConvoChooser;
    this.wdgtLstConvoReorder = wdgtLstConvoReorder;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetChooserBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // This ID comes from the platform's android.R, not the app's R, so the layout must declare
      // it as @android:id/empty.
      id = android.R.id.empty;
      // A ViewStub removes itself from the hierarchy when it is inflated. Binding a tree whose
      // stub has already been inflated finds no ViewStub here and fails, unless the inflated view
      // was given this ID.
      ViewStub empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.wdgt_lst_convo_chooser;
      ListView wdgtLstConvoChooser = ViewBindings.findChildViewById(rootView, id);
      if (wdgtLstConvoChooser == null) {
        break missingId;
      }

      id = R.id.wdgt_lst_convo_reorder;
      // The variable's type is DynamicListView, so a plain ListView with this ID fails with
      // ClassCastException.
      DynamicListView wdgtLstConvoReorder = ViewBindings.findChildViewById(rootView, id);
      if (wdgtLstConvoReorder == null) {
        break missingId;
      }

      // Reached only when all three views are found. The cast requires the root of the layout to
      // be a RelativeLayout.
      return new WidgetChooserBinding((RelativeLayout) rootView, empty, wdgtLstConvoChooser,
          wdgtLstConvoReorder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
