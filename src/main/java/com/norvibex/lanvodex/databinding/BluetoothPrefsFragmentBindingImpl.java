/*
 * Concrete binding for the Bluetooth preferences layout. The public constructor collects the
 * layout's views into an array through mapBindings, using a static table that maps each view id to
 * an array slot, and hands those slots to the abstract parent. The layout has no variables or
 * observed fields, so the rebind cycle only sets and clears a dirty flag.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

public class BluetoothPrefsFragmentBindingImpl extends BluetoothPrefsFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view that has an id to its slot in the bindings array. Slot 0 is reserved for
        // the root, which is why the array is sized 8 for seven entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.st_btPrefsContainer, 1);
        sViewsWithIds.put(R.id.st_btUseHeadset, 2);
        sViewsWithIds.put(R.id.st_btEnabledCheckBox, 3);
        sViewsWithIds.put(R.id.st_btDivider, 4);
        sViewsWithIds.put(R.id.st_btdeviceListContainer, 5);
        sViewsWithIds.put(R.id.st_btMainLayout, 6);
        sViewsWithIds.put(R.id.bluetooth_status_label, 7);
    }

    public BluetoothPrefsFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private BluetoothPrefsFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[7]
            , (View) bindings[4]
            , (SwitchCompat) bindings[3]
            , (ConstraintLayout) bindings[0]
            , (RecyclerView) bindings[6]
            , (LinearLayout) bindings[1]
            , (TextView) bindings[2]
            , (FrameLayout) bindings[5]
            );
        // The root's layout tag is cleared once mapping is done, and setRootTag then attaches this
        // binding to the root view.
        this.stBtEnabledRelativeLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only dirty bit. requestRebind schedules executeBindings, which
                // resets the flags to 0.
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

    /**
     * Starts with every bit set, and the constructor's invalidateAll then narrows it to 0x1. Every
     * read and write of this field happens while synchronized on this.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
