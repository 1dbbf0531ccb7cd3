/*
 * Holds typed references to the views of the conversation_hotline_interrupt_menu layout: a
 * LinearLayout root with a priority checkbox, its item container, its label and a toggle switch.
 * Both inflate overloads end in bind. bind looks up each child by id and either returns a fully
 * populated binding or throws an exception naming the first id it could not find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ConversationHotlineInterruptMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox chmInterruptPriorityCheckBox;

  @NonNull
  public final RelativeLayout chmInterruptPriorityItem;

  @NonNull
  public final TextView chmInterruptPriorityLabel;

  @NonNull
  public final Switch chmInterruptToggle;

  @NonNull
  public final LinearLayout stLinearLayout;

  /**
   * The constructor is private, so instances only come from bind, which has already checked that
   * every view is non-null.
   */
  private ConversationHotlineInterruptMenuBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox chmInterruptPriorityCheckBox,
      @NonNull RelativeLayout chmInterruptPriorityItem,
      @NonNull TextView chmInterruptPriorityLabel, @NonNull Switch chmInterruptToggle,
      @NonNull LinearLayout stLinearLayout) {
    this.rootView = rootView;
    this.chmInterruptPriorityCheckBox = chmInterruptPriorityCheckBox;
    this.chmInterruptPriorityItem = chmInterruptPriorityItem;
    this.chmInterruptPriorityLabel = chmInterruptPriorityLabel;
    this.chmInterruptToggle = chmInterruptToggle;
    this.stLinearLayout = stLinearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationHotlineInterruptMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, so the
    // caller must supply params when adding getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationHotlineInterruptMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the returned view is the layout root and not
    // the parent. When attachToParent is true the root is added afterwards, and a null parent then
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.conversation_hotline_interrupt_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationHotlineInterruptMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.chm_interruptPriorityCheckBox;
      CheckBox chmInterruptPriorityCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (chmInterruptPriorityCheckBox == null) {
        break missingId;
      }

      id = R.id.chm_interruptPriorityItem;
      RelativeLayout chmInterruptPriorityItem = ViewBindings.findChildViewById(rootView, id);
      if (chmInterruptPriorityItem == null) {
        break missingId;
      }

      id = R.id.chm_interruptPriorityLabel;
      TextView chmInterruptPriorityLabel = ViewBindings.findChildViewById(rootView, id);
      if (chmInterruptPriorityLabel == null) {
        break missingId;
      }

      id = R.id.chm_interruptToggle;
      Switch chmInterruptToggle = ViewBindings.findChildViewById(rootView, id);
      if (chmInterruptToggle == null) {
        break missingId;
      }

      // The root LinearLayout carries this id itself, so it is taken by cast instead of a lookup.
      // A root of another type fails here with a ClassCastException.
      LinearLayout stLinearLayout = (LinearLayout) rootView;

      return new ConversationHotlineInterruptMenuBinding((LinearLayout) rootView,
          chmInterruptPriorityCheckBox, chmInterruptPriorityItem, chmInterruptPriorityLabel,
          chmInterruptToggle, stLinearLayout);
    }
    // This is reached only through a break, so id still holds the lookup that failed. For example,
    // a missing toggle produces a message with the full resource name of chm_interruptToggle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
