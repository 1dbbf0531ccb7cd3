/*
 * Binds the pre_purchase variant that has no scrim or toolbar views, so those base fields are set
 * to null. mapBindings walks the hierarchy once into a six-slot array: slot 0 is the root and
 * slots 1 to 5 are the ids in sViewsWithIds. The constructor casts each slot to its field. With no
 * variables or observed fields, the dirty flag only records whether executeBindings has run.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

public class PrePurchaseBindingImpl extends PrePurchaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to a slot index. For example, prepurchase_free_trial_button goes to
        // slot 4, which the constructor casts to Button for prepurchaseFreeTrialButton.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.prepurchase_grey_banner, 1);
        sViewsWithIds.put(R.id.prepurchase_pro_icon, 2);
        sViewsWithIds.put(R.id.prepurchase_title_text, 3);
        sViewsWithIds.put(R.id.prepurchase_free_trial_button, 4);
        sViewsWithIds.put(R.id.prepurchase_perks_list, 5);
    }

    /**
     * The flag starts at -1, with all bits set, so hasPendingBindings reports true before the
     * first rebind.
     */
    private long mDirtyFlags = -1L;

    public PrePurchaseBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private PrePurchaseBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , null
            , null
            , (Button) bindings[4]
            , (View) bindings[1]
            , (RecyclerView) bindings[5]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (ConstraintLayout) bindings[0]
            , null
            );
        // Clears the layout tag on the root now that mapping is done, then setRootTag stores this
        // binding on the root view.
        this.rootIdV2.setTag(null);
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
        // Accepts any variable id and keeps nothing, because executeBindings reads no variables.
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
