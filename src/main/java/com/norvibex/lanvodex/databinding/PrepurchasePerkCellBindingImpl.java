/*
 * Binds the views of one prepurchase perk cell: an icon, a title and a subtext inside a
 * ConstraintLayout root. mapBindings fills a four-slot array. The constructor hands slots 1 to 3
 * to the base class and keeps the root in its own field. The dirty-flag methods only record
 * whether executeBindings has run, since nothing is bound.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public class PrepurchasePerkCellBindingImpl extends PrepurchasePerkCellBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.prepurchase_perk_cell_icon, 1);
        sViewsWithIds.put(R.id.prepurchase_perk_cell_title, 2);
        sViewsWithIds.put(R.id.prepurchase_perk_cell_subtext, 3);
    }
    @NonNull
    private final ConstraintLayout mboundView0;

    private long mDirtyFlags = -1L;

    public PrepurchasePerkCellBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private PrepurchasePerkCellBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The icon from slot 1 is passed first, then slot 3 (subtext) before slot 2 (title). The
        // base constructor's parameter order decides the argument order, not the slot numbers.
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            );
        // The root is kept in this class's own field. Clearing its tag and then calling setRootTag
        // leaves the root holding this binding.
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // Returns false because no observable fields are registered (the count passed to the base
        // is 0), so no field change triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
