/*
 * Binds the matched_contacts_list screen: a RelativeLayout root with a RecyclerView of contacts, a
 * ViewStub, a header text, a button row with create and select-all buttons, plus scrim views and a
 * toolbar. bind resolves them in one pass. The recycler, stub, button row, buttons and header are
 * required and stop binding when absent. The four scrims and the toolbar are stored as found and
 * may be null, so callers must null-check those fields before use.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class MatchedContactsListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Optional: bind stores whatever the lookup returns, so this is null when the inflated layout
   * has no view with this id; the same holds for the other scrims and the toolbar.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RecyclerView contactsList;

  /**
   * Held as the unresolved ViewStub, since bind does not inflate it.
   */
  @NonNull
  public final ViewStub emptyStub;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final LinearLayout matchedContactsButtonsLayout;

  @NonNull
  public final Button matchedContactsCreate;

  @NonNull
  public final TextView matchedContactsHeader;

  /**
   * The same object as the root, exposed under its own name; bind fills it by casting the root,
   * not by a lookup.
   */
  @NonNull
  public final RelativeLayout matchedContactsLayout;

  @NonNull
  public final Button matchedContactsSelectAll;

  @Nullable
  public final Toolbar toolbar;

  private MatchedContactsListBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull RecyclerView contactsList, @NonNull ViewStub emptyStub, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @NonNull LinearLayout matchedContactsButtonsLayout,
      @NonNull Button matchedContactsCreate, @NonNull TextView matchedContactsHeader,
      @NonNull RelativeLayout matchedContactsLayout, @NonNull Button matchedContactsSelectAll,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.contactsList = contactsList;
    this.emptyStub = emptyStub;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.matchedContactsButtonsLayout = matchedContactsButtonsLayout;
    this.matchedContactsCreate = matchedContactsCreate;
    this.matchedContactsHeader = matchedContactsHeader;
    this.matchedContactsLayout = matchedContactsLayout;
    this.matchedContactsSelectAll = matchedContactsSelectAll;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MatchedContactsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MatchedContactsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.matched_contacts_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MatchedContactsListBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup reports it; scrims and toolbar are optional.
    int id;
    missingId: {
      // Optional lookups set id but never break, so a later failure still reports the required
      // view that failed, not a scrim.
      id = R.id.cdl_gesture_bar_scrim;
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id);
      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);
      // First required view: if contacts_list is missing, id holds R.id.contacts_list at the break
      // and the exception names it, even if both scrims were found before it.
      id = R.id.contacts_list;
      RecyclerView contactsList = ViewBindings.findChildViewById(rootView, id);
      if (contactsList == null) {
        break missingId;
      }

      id = R.id.emptyStub;
      ViewStub emptyStub = ViewBindings.findChildViewById(rootView, id);
      if (emptyStub == null) {
        break missingId;
      }

      id = R.id.ma_left_scrim;
      View maLeftScrim = ViewBindings.findChildViewById(rootView, id);
      id = R.id.ma_right_scrim;
      View maRightScrim = ViewBindings.findChildViewById(rootView, id);
      id = R.id.matched_contacts_buttons_layout;
      LinearLayout matchedContactsButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (matchedContactsButtonsLayout == null) {
        break missingId;
      }

      id = R.id.matched_contacts_create;
      Button matchedContactsCreate = ViewBindings.findChildViewById(rootView, id);
      if (matchedContactsCreate == null) {
        break missingId;
      }

      id = R.id.matched_contacts_header;
      TextView matchedContactsHeader = ViewBindings.findChildViewById(rootView, id);
      if (matchedContactsHeader == null) {
        break missingId;
      }

      // No lookup here: the root itself serves as matched_contacts_layout, so id is unchanged and
      // nothing can fail at this step.
      RelativeLayout matchedContactsLayout = (RelativeLayout) rootView;

      id = R.id.matched_contacts_select_all;
      Button matchedContactsSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (matchedContactsSelectAll == null) {
        break missingId;
      }

      // The toolbar comes last and is optional, so once select-all is found, only the root cast
      // below can still fail.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      // Both root arguments are the same cast view; a root that is not a RelativeLayout throws
      // ClassCastException here.
      return new MatchedContactsListBinding((RelativeLayout) rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, contactsList, emptyStub, maLeftScrim, maRightScrim,
          matchedContactsButtonsLayout, matchedContactsCreate, matchedContactsHeader,
          matchedContactsLayout, matchedContactsSelectAll, toolbar);
    }
    // Reached only through a break, and every break follows a required lookup, so id always names
    // a required view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
