/*
 * Dialog that asks the user to choose a monthly or yearly subscription before a purchase starts.
 * Its radio buttons are labelled with the two formatted prices held by the BillingClientLifecycle
 * singleton, and yearly is preselected. The positive button reads the checked radio id and calls
 * the matching method on the PurchaseFlowStarter, while the negative button only dismisses.
 * setPurchaseFlowStarter has to be called before the user confirms, because the click listener
 * calls the starter directly.
 */
package com.norvibex.lanvodex.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

import lt.neworld.spanner.Span;
import lt.neworld.spanner.Spanner;
import lt.neworld.spanner.Spans;

public class BillingDialog extends DialogFragment {

    static final String TAG = "BillingDialog";

    /**
     * Implemented by whoever shows the dialog; both methods are marked to run on the UI thread.
     */
    interface PurchaseFlowStarter {
        @UiThread
        void startYearlyPurchaseFlow();

        @UiThread
        void startMonthlyPurchaseFlow();
    }


    private RadioGroup radioGroup;
    private PurchaseFlowStarter purchaseFlowStarter;
    private DialogInterface.OnClickListener startPurchaseFlowListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // radioGroup is assigned in createCustomView during onCreateDialog, so it is set
            // before any button click. If no radio button is checked, the default case does
            // nothing.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.billdlg_radio_monthly:
                    purchaseFlowStarter.startMonthlyPurchaseFlow();
                    break;
                case R.id.billdlg_radio_yearly:
                    purchaseFlowStarter.startYearlyPurchaseFlow();
                    break;
                default:
                    break;
            }
        }
    };


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View billingView = createCustomView();

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.choose_billing_period)
                .setView(billingView)
                .setPositiveButton(R.string.continue_label, startPurchaseFlowListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @NonNull
    private View createCustomView() {
        View billingView = LayoutInflater.from(getContext()).inflate(R.layout.billing_dialog, null);
        radioGroup = billingView.findViewById(R.id.billdlg_radio_group);
        RadioButton monthlyRadioButton = billingView.findViewById(R.id.billdlg_radio_monthly);
        RadioButton yearlyRadioButton = billingView.findViewById(R.id.billdlg_radio_yearly);
        // If product details have not arrived yet, the prices are empty strings, so each label
        // begins directly with "/" and the suffix.
        BillingClientLifecycle billingClientLifecycle = BillingClientLifecycle.getInstance(LanvodexApplication.getInstance());
        String monthlyPrice = billingClientLifecycle.monthlySubscriptionPrice + "/" + getString(R.string.monthly_price_suffix);
        String yearlyPrice = billingClientLifecycle.yearlySubscriptionPrice + "/" + getString(R.string.yearly_price_suffix);

        monthlyRadioButton.setText(
                new Spanner()
                        .append(getString(R.string.billed_monthly))
                        .append(" ")
                        .append(monthlyPrice, getFgColouredSpan(android.R.color.darker_gray)));
        yearlyRadioButton.setText(
                new Spanner()
                        .append(getString(R.string.billed_yearly))
                        .append(" ")
                        .append(yearlyPrice, getFgColouredSpan(android.R.color.darker_gray))
                        .append('\n')
                        .append(getString(R.string.yearly_pro_purchase_button_new), getFgColouredSpan(android.R.color.holo_green_dark))
        );
        // Preselecting yearly means a positive click normally has a checked button to dispatch on.
        yearlyRadioButton.setChecked(true);
        return billingView;
    }

    @NonNull
    private Span getFgColouredSpan(@ColorRes int resColorId) {
        return Spans.foreground(ContextCompat.getColor(getContext(), resColorId));
    }

    /**
     * Returns this so the setter can be chained when the dialog is created.
     */
    @NonNull
    BillingDialog setPurchaseFlowStarter(@NonNull PurchaseFlowStarter purchaseFlowStarter) {
        this.purchaseFlowStarter = purchaseFlowStarter;
        return this;
    }

}
