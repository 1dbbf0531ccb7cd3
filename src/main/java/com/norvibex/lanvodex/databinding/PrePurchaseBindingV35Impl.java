/*
 * Binds the pre_purchase variant that contains the status and gesture bar scrims and a toolbar, so
 * every base field gets a view. mapBindings fills a nine-slot array: slot 0 is the root and slots
 * 1 to 8 come from sViewsWithIds. The constructor casts each slot to its field. With nothing to
 * bind, executeBindings only clears the dirty flag.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

public class PrePurchaseBindingV35Impl extends PrePurchaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot numbers do not follow the constructor's parameter order. Slot 8,
        // cdl_gesture_bar_scrim, is passed first, and slot 1, the status bar scrim, is passed
        // second.
        sViewsWithIds.put(R.id.cdl_status_bar_scrim, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.prepurchase_grey_banner, 3);
        sViewsWithIds.put(R.id.prepurchase_pro_icon, 4);
        sViewsWithIds.put(R.id.prepurchase_title_text, 5);
        sViewsWithIds.put(R.id.prepurchase_free_trial_button, 6);
        sViewsWithIds.put(R.id.prepurchase_perks_list, 7);
        sViewsWithIds.put(R.id.cdl_gesture_bar_scrim, 8);
    }

    private long mDirtyFlags = -1L;

    public PrePurchaseBindingV35Impl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 9 must be one more than the highest slot in sViewsWithIds, because slot 0 holds
        // the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private PrePurchaseBindingV35Impl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (View) bindings[8]
            , (View) bindings[1]
            , (Button) bindings[6]
            , (View) bindings[3]
            , (RecyclerView) bindings[7]
            , (TextView) bindings[4]
            , (TextView) bindings[5]
            , (ConstraintLayout) bindings[0]
            , (Toolbar) bindings[2]
            );
        this.rootIdV2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets a single dirty bit and schedules a rebind. hasPendingBindings turns false
                // only after executeBindings resets the flag to 0.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
