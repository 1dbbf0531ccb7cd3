/*
 * Binds the billing dialog layout to typed view references. The inflate overloads build the view
 * tree from R.layout.billing_dialog and pass its root to bind. bind looks up a title text view, a
 * radio group and two radio buttons by id and stores them with the root in a holder whose fields
 * never change. Callers read the public final fields and getRoot, and bind throws if any of the
 * four views is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BillingDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView billdlgFreeTrialTitle;

  @NonNull
  public final RadioGroup billdlgRadioGroup;

  @NonNull
  public final RadioButton billdlgRadioMonthly;

  @NonNull
  public final RadioButton billdlgRadioYearly;

  private BillingDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView billdlgFreeTrialTitle, @NonNull RadioGroup billdlgRadioGroup,
      @NonNull RadioButton billdlgRadioMonthly, @NonNull RadioButton billdlgRadioYearly) {
    this.rootView = rootView;
    this.billdlgFreeTrialTitle = billdlgFreeTrialTitle;
    this.billdlgRadioGroup = billdlgRadioGroup;
    this.billdlgRadioMonthly = billdlgRadioMonthly;
    this.billdlgRadioYearly = billdlgRadioYearly;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BillingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BillingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes LayoutInflater return the layout's own root rather
    // than parent, which is what bind needs. Attaching is then done by hand, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.billing_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BillingDialogBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Lookups run in a fixed order and stop at the first failure. For example, if the monthly
    // button is missing, id is left at billdlg_radio_monthly and the yearly button is never
    // searched for.
    missingId: {
      id = R.id.billdlg_free_trial_title;
      TextView billdlgFreeTrialTitle = ViewBindings.findChildViewById(rootView, id);
      if (billdlgFreeTrialTitle == null) {
        break missingId;
      }

      id = R.id.billdlg_radio_group;
      RadioGroup billdlgRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (billdlgRadioGroup == null) {
        break missingId;
      }

      id = R.id.billdlg_radio_monthly;
      RadioButton billdlgRadioMonthly = ViewBindings.findChildViewById(rootView, id);
      if (billdlgRadioMonthly == null) {
        break missingId;
      }

      id = R.id.billdlg_radio_yearly;
      RadioButton billdlgRadioYearly = ViewBindings.findChildViewById(rootView, id);
      if (billdlgRadioYearly == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new BillingDialogBinding((ConstraintLayout) rootView, billdlgFreeTrialTitle,
          billdlgRadioGroup, billdlgRadioMonthly, billdlgRadioYearly);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
