/*
 * Binds the friends_contacts_list_fragment_layout layout, exposing its RecyclerView and a ViewStub
 * that uses the platform empty id. inflate inflates the layout and passes the root to bind. bind
 * requires both children, checking contactsList before empty, and throws a NullPointerException
 * naming the first one missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FriendsContactsListFragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView contactsList;

  @NonNull
  public final ViewStub empty;

  private FriendsContactsListFragmentLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView contactsList, @NonNull ViewStub empty) {
    this.rootView = rootView;
    this.contactsList = contactsList;
    this.empty = empty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendsContactsListFragmentLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendsContactsListFragmentLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the call returns the layout root. When attachToParent is true
    // the root is added to parent, which must then be non-null.
    View root = inflater.inflate(R.layout.friends_contacts_list_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendsContactsListFragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      RecyclerView contactsList = ViewBindings.findChildViewById(rootView, R.id.contacts_list);
      if (contactsList == null) {
        id = R.id.contacts_list;
        break missingId;
      }
      // Looked up by android.R.id.empty, a platform id, not one from the app's R class.
      ViewStub empty = ViewBindings.findChildViewById(rootView, android.R.id.empty);
      if (empty == null) {
        id = android.R.id.empty;
        break missingId;
      }
      // The cast assumes the layout root is a RelativeLayout; any other root type fails here with
      // ClassCastException.
      return new FriendsContactsListFragmentLayoutBinding((RelativeLayout) rootView, contactsList,
          empty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
