/*
 * Gives typed access to the checklist_item layout, whose RelativeLayout root holds a CheckBox and
 * a TextView. inflate builds the layout and passes its root to bind, which finds the checkbox and
 * then the text by id and throws a NullPointerException naming the first missing one.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ChecklistItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checklistCheckbox;

  @NonNull
  public final TextView checklistText;

  private ChecklistItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox checklistCheckbox, @NonNull TextView checklistText) {
    this.rootView = rootView;
    this.checklistCheckbox = checklistCheckbox;
    this.checklistText = checklistText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChecklistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChecklistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; a true attachToParent then adds the view to parent, which must
    // be non-null.
    View root = inflater.inflate(R.layout.checklist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChecklistItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run checkbox first, so if both views are absent only checklist_checkbox appears in
      // the error.
      id = R.id.checklist_checkbox;
      CheckBox checklistCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (checklistCheckbox == null) {
        break missingId;
      }

      id = R.id.checklist_text;
      TextView checklistText = ViewBindings.findChildViewById(rootView, id);
      if (checklistText == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups succeed; a root of another type throws
      // ClassCastException rather than the missing-view error.
      return new ChecklistItemBinding((RelativeLayout) rootView, checklistCheckbox, checklistText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
