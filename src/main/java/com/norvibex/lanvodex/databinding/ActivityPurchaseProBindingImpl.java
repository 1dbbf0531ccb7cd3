/*
 * Implements ActivityPurchaseProBinding, whose only bound expression sets upgradeBtn's enabled
 * state from enableInputs. mapBindings fills an 18-slot array with the layout's views, and the
 * constructor hands those slots to the superclass fields. Pending work lives in the mDirtyFlags
 * bitmask: bit 0x1 marks a new enableInputs value and bit 0x2 a full invalidation. Setters and
 * invalidateAll set bits under a lock and call requestRebind, and executeBindings later takes and
 * clears the bits and updates the button.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public class ActivityPurchaseProBindingImpl extends ActivityPurchaseProBinding {

    /**
     * Null because this layout pulls in no included layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bottom_sheet, 2);
        sViewsWithIds.put(R.id.nested_scroll_view, 3);
        sViewsWithIds.put(R.id.close_btn, 4);
        sViewsWithIds.put(R.id.title, 5);
        sViewsWithIds.put(R.id.icon, 6);
        sViewsWithIds.put(R.id.subtitle, 7);
        sViewsWithIds.put(R.id.features_container, 8);
        sViewsWithIds.put(R.id.divider, 9);
        sViewsWithIds.put(R.id.yearly_header_text, 10);
        sViewsWithIds.put(R.id.monthly_header_text, 11);
        sViewsWithIds.put(R.id.header_barrier, 12);
        sViewsWithIds.put(R.id.billing_cycle_yearly, 13);
        sViewsWithIds.put(R.id.billing_cycle_monthly, 14);
        sViewsWithIds.put(R.id.billing_cycle_monthly_subtext, 15);
        sViewsWithIds.put(R.id.barrier2, 16);
        sViewsWithIds.put(R.id.disclaimer, 17);
    }
    /**
     * All bits start set, but the constructor's invalidateAll overwrites this with 0x2 before any
     * binding runs.
     */
    private long mDirtyFlags = -1L;
    public ActivityPurchaseProBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the slot count, covering indices 0 to 17: the two tagged views plus the sixteen
        // IDs in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private ActivityPurchaseProBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable local fields, which is why onFieldChange can simply return false.
        super(bindingComponent, root, 0
            , (Barrier) bindings[16]
            , (AppCompatButton) bindings[14]
            , (TextView) bindings[15]
            , (AppCompatButton) bindings[13]
            , (ConstraintLayout) bindings[2]
            , (AppCompatImageButton) bindings[4]
            , (TextView) bindings[17]
            , (View) bindings[9]
            , (LinearLayout) bindings[8]
            , (Barrier) bindings[12]
            , (AppCompatImageView) bindings[6]
            , (TextView) bindings[11]
            , (NestedScrollView) bindings[3]
            , (CoordinatorLayout) bindings[0]
            , (AppCompatTextView) bindings[7]
            , (AppCompatTextView) bindings[5]
            , (AppCompatButton) bindings[1]
            , (TextView) bindings[10]
            );
        // The tags were only needed to locate these views, so they are cleared once found;
        // setRootTag then records this binding on the root view.
        this.rootContainer.setTag(null);
        this.upgradeBtn.setTag(null);
        setRootTag(root);
        // Forces a first pass, so the button's enabled state is set even if setEnableInputs is
        // never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, and 0x2 alone still passes the 0x3 test in
                // executeBindings.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, whether from a setter or from invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // 5 is the binding id of enableInputs
            if (5 == variableId) {
                // A value that is not a Boolean fails this cast with a ClassCastException; any
                // other variable ID is ignored and reported back as false.
                setEnableInputs((Boolean) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setEnableInputs(@Nullable Boolean EnableInputs) {
        // The field is written before the dirty bit is set, so a pass triggered by that bit reads
        // the new value.
        this.mEnableInputs = EnableInputs;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies property-change listeners with the same ID 5 that setVariable accepts, then
        // schedules the rebind.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock, so a setter racing with this pass
            // sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Boolean enableInputs = mEnableInputs;
        // Either bit triggers the update: 0x1 from setEnableInputs, 0x2 from invalidateAll.
        if ((dirtyFlags & 0x3L) != 0) {
            // safeUnbox turns null into false. Before any set, mEnableInputs is null, so the first
            // pass disables the button; setEnableInputs(true) sets bit 0x1 and the next pass
            // enables it.
            this.upgradeBtn.setEnabled(ViewDataBinding.safeUnbox(enableInputs));
        }
    }
}
