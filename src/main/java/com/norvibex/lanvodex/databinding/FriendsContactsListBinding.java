/*
 * Holds typed references to the views of the friends_contacts_list layout so callers can use them
 * without repeated lookups. A caller gets an instance either from inflate, which inflates the
 * layout and hands its root to bind, or from bind directly on an already inflated root. bind finds
 * each view by id and throws a NullPointerException naming the first required view that is absent.
 * Views marked Nullable are left null when the layout has no view with their id. All references
 * are set at construction, so one instance always describes one view tree.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FriendsContactsListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * May be null: bind looks this view up without a null check, so a layout without this id leaves
   * the field null. The same holds for every field marked Nullable in this class.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final ViewStub emptyStub;

  @NonNull
  public final EditText fclContactsInput;

  @NonNull
  public final Button fclSelectAll;

  @NonNull
  public final Button fclTalkButton;

  @NonNull
  public final LinearLayout fclTalkButtonLayout;

  @NonNull
  public final TextView fclToLabel;

  @NonNull
  public final ListView list;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @Nullable
  public final Toolbar toolbar;

  @Nullable
  public final TextView ttfDone;

  /**
   * Not looked up by id: bind casts the root itself, so this is the same object that getRoot
   * returns.
   */
  @NonNull
  public final RelativeLayout ttfLayout;

  @Nullable
  public final Button ttfSelectAll;

  @Nullable
  public final TextView ttfTitle;

  /**
   * Private, so instances come only from bind, which has already checked every NonNull argument.
   */
  private FriendsContactsListBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull ViewStub emptyStub, @NonNull EditText fclContactsInput,
      @NonNull Button fclSelectAll, @NonNull Button fclTalkButton,
      @NonNull LinearLayout fclTalkButtonLayout, @NonNull TextView fclToLabel,
      @NonNull ListView list, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @Nullable Toolbar toolbar, @Nullable TextView ttfDone, @NonNull RelativeLayout ttfLayout,
      @Nullable Button ttfSelectAll, @Nullable TextView ttfTitle) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.emptyStub = emptyStub;
    this.fclContactsInput = fclContactsInput;
    this.fclSelectAll = fclSelectAll;
    this.fclTalkButton = fclTalkButton;
    this.fclTalkButtonLayout = fclTalkButtonLayout;
    this.fclToLabel = fclToLabel;
    this.list = list;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.toolbar = toolbar;
    this.ttfDone = ttfDone;
    this.ttfLayout = ttfLayout;
    this.ttfSelectAll = ttfSelectAll;
    this.ttfTitle = ttfTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendsContactsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendsContactsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than the parent. The
    // parent, when given, still supplies layout parameters, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.friends_contacts_list, parent, false);
    // addView is called on parent, so passing true for attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendsContactsListBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup that comes back null stores its id and breaks out of this labeled
    // block, so reaching the return means every required view was found. Checks run in field
    // order, so when several views are missing only the first is reported; for example, emptyStub
    // is reported before fcl_contacts_input.
    missingId: {
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      ViewStub emptyStub = ViewBindings.findChildViewById(rootView, R.id.emptyStub);
      if (emptyStub == null) {
        id = R.id.emptyStub;
        break missingId;
      }
      EditText fclContactsInput = ViewBindings.findChildViewById(rootView, R.id.fcl_contacts_input);
      if (fclContactsInput == null) {
        id = R.id.fcl_contacts_input;
        break missingId;
      }
      Button fclSelectAll = ViewBindings.findChildViewById(rootView, R.id.fcl_select_all);
      if (fclSelectAll == null) {
        id = R.id.fcl_select_all;
        break missingId;
      }
      Button fclTalkButton = ViewBindings.findChildViewById(rootView, R.id.fcl_talk_button);
      if (fclTalkButton == null) {
        id = R.id.fcl_talk_button;
        break missingId;
      }
      LinearLayout fclTalkButtonLayout = ViewBindings.findChildViewById(rootView, R.id.fcl_talk_button_layout);
      if (fclTalkButtonLayout == null) {
        id = R.id.fcl_talk_button_layout;
        break missingId;
      }
      TextView fclToLabel = ViewBindings.findChildViewById(rootView, R.id.fcl_to_label);
      if (fclToLabel == null) {
        id = R.id.fcl_to_label;
        break missingId;
      }
      // Uses the platform id android.R.id.list rather than an id from the app's R class.
      ListView list = ViewBindings.findChildViewById(rootView, android.R.id.list);
      if (list == null) {
        id = android.R.id.list;
        break missingId;
      }
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      TextView ttfDone = ViewBindings.findChildViewById(rootView, R.id.ttf_done);
      // Throws ClassCastException if the root is not a RelativeLayout; the constructor call below
      // repeats the same cast.
      RelativeLayout ttfLayout = (RelativeLayout) rootView;
      Button ttfSelectAll = ViewBindings.findChildViewById(rootView, R.id.ttf_select_all);
      TextView ttfTitle = ViewBindings.findChildViewById(rootView, R.id.ttf_title);
      return new FriendsContactsListBinding((RelativeLayout) rootView, cdlGestureBarScrim,
          cdlStatusBarScrim, emptyStub, fclContactsInput, fclSelectAll, fclTalkButton,
          fclTalkButtonLayout, fclToLabel, list, maLeftScrim, maRightScrim, toolbar, ttfDone,
          ttfLayout, ttfSelectAll, ttfTitle);
    }
    // getResourceName turns the stored numeric id into its full resource name (package, type and
    // entry), so the exception message shows the layout id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
