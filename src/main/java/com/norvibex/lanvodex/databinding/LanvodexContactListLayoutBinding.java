/*
 * Wraps the inflated contact list layout so callers reach its two buttons, the row holding them
 * and the list through typed fields instead of repeated lookups. Both inflate overloads funnel
 * into bind, which searches the root's children for each required ID in a fixed order and throws
 * on the first one absent. The list is found under the platform ID android.R.id.list, and the list
 * container field is never looked up but taken straight from the root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Binding for lanvodex_contact_list_layout. flListContainer and the root are the same LinearLayout
 * instance.
 */
public final class LanvodexContactListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button flContactsButton;

  @NonNull
  public final LinearLayout flListContainer;

  @NonNull
  public final LinearLayout flListTypesContainer;

  @NonNull
  public final Button flTeamButton;

  @NonNull
  public final ListView list;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private LanvodexContactListLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button flContactsButton, @NonNull LinearLayout flListContainer,
      @NonNull LinearLayout flListTypesContainer, @NonNull Button flTeamButton,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.flContactsButton = flContactsButton;
    this.flListContainer = flListContainer;
    this.flListTypesContainer = flListTypesContainer;
    this.flTeamButton = flTeamButton;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanvodexContactListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanvodexContactListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, so the call returns the layout root
    // itself rather than the parent, and the parent only supplies the root's layout params; adding
    // the view by hand afterwards keeps bind working on the right view.
    View root = inflater.inflate(R.layout.lanvodex_contact_list_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanvodexContactListLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.fl_contactsButton;
      Button flContactsButton = ViewBindings.findChildViewById(rootView, id);
      if (flContactsButton == null) {
        break missingId;
      }

      // The root doubles as the list container, so no lookup can fail here, but a root that is not
      // a LinearLayout throws ClassCastException instead of the missing-view error.
      LinearLayout flListContainer = (LinearLayout) rootView;

      id = R.id.fl_listTypesContainer;
      LinearLayout flListTypesContainer = ViewBindings.findChildViewById(rootView, id);
      if (flListTypesContainer == null) {
        break missingId;
      }

      id = R.id.fl_teamButton;
      Button flTeamButton = ViewBindings.findChildViewById(rootView, id);
      if (flTeamButton == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new LanvodexContactListLayoutBinding((LinearLayout) rootView, flContactsButton,
          flListContainer, flListTypesContainer, flTeamButton, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
