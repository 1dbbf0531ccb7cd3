/*
 * Implements the what's-new slide binding with dirty bits. Each setter stores its value, sets its
 * bit in mDirtyFlags and calls requestRebind. executeBindings later takes a snapshot of the bits,
 * clears them, and rewrites only the views whose bits were set. The constructor maps the inflated
 * views into slots, clears their binding tags, creates a click callback for the button, and calls
 * invalidateAll so that the first pass pushes every value. Clicks go through
 * _internalCallbackOnClick, which reads the listener field at click time. Every read and write of
 * mDirtyFlags is guarded by synchronizing on this.
 */
package com.norvibex.lanvodex.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.R;

public class FragmentWhatsNewSlidesBindingImpl extends FragmentWhatsNewSlidesBinding implements com.norvibex.lanvodex.generated.callback.OnClickListener.Listener {

    /**
     * Null because the layout has no included bindings to map.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Lists the views that carry no bound expression: wni_image goes to slot 4 and
        // wni_separator to slot 5 of the six-slot array from mapBindings, while the constructor
        // takes the root and bound views from slots 0 to 3.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.wni_image, 4);
        sViewsWithIds.put(R.id.wni_separator, 5);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public FragmentWhatsNewSlidesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings gathers the six views into an array in the slot order the private
        // constructor unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentWhatsNewSlidesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable objects are tracked, which matches
        // onFieldChange always returning false.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatButton) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.view.View) bindings[5]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the tags mapBindings used to locate the views.
        this.actionBtn.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.wniDesc.setTag(null);
        this.wniTitle.setTag(null);
        // setRootTag stores this binding on the root so a later bind on the same view can find it.
        setRootTag(root);
        // The 1 is a source id passed back to _internalCallbackOnClick; with a single callback,
        // that method never checks it.
        mCallback1 = new com.norvibex.lanvodex.generated.callback.OnClickListener(this, 1);
        // Must come after mCallback1 is created, because the full rebind it schedules attaches
        // that callback to the button.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing: 0x20 is the full-rebind bit and is part of every mask
                // in executeBindings, so the other bits are not needed with it.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the full-rebind bit.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // The numbers are property ids for the five variables. An id not listed leaves variableSet
        // false, so the caller can tell the layout has no such variable. For example,
        // setVariable(10, "Hi") calls setTitle and returns true.
        if (2 == variableId) {
            setActionBtnText((String) variable);
        }
        else if (10 == variableId) {
            setTitle((String) variable);
        }
        else if (6 == variableId) {
            setIcon((Integer) variable);
        }
        else if (3 == variableId) {
            setDescription((String) variable);
        }
        else if (1 == variableId) {
            setActionBtnClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setActionBtnText(@Nullable String ActionBtnText) {
        this.mActionBtnText = ActionBtnText;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Uses the same id that setVariable maps to this property, so listeners see which property
        // changed.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setTitle(@Nullable String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    public void setIcon(@Nullable Integer Icon) {
        this.mIcon = Icon;
    }
    public void setDescription(@Nullable String Description) {
        this.mDescription = Description;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setActionBtnClickListener(@Nullable android.view.View.OnClickListener ActionBtnClickListener) {
        this.mActionBtnClickListener = ActionBtnClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(1);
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
            dirtyFlags = mDirtyFlags;
            // Clearing inside the lock means a setter that runs during this pass sets a fresh bit
            // and gets its own rebind, rather than being lost.
            mDirtyFlags = 0;
        }
        // The values are read after the lock. A change that lands now also sets a new bit, so a
        // stale value is corrected on the next pass.
        java.lang.String actionBtnText = mActionBtnText;
        java.lang.String title = mTitle;
        java.lang.String description = mDescription;

        // The button's click wiring changes only on a full rebind; a new listener (bit 0x10) needs
        // no view update because mCallback1 reads the field on each click.
        if ((dirtyFlags & 0x20L) != 0) {
            this.actionBtn.setOnClickListener(mCallback1);
        }
        // Each mask is the property's bit plus 0x20. For example, after only setTitle the flags
        // are 0x2: 0x2 & 0x22 updates the title, while 0x2 & 0x21 and 0x2 & 0x28 are zero and
        // leave the button and description untouched.
        if ((dirtyFlags & 0x21L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.actionBtn, actionBtnText);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.wniDesc, description);
        }
        if ((dirtyFlags & 0x22L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.wniTitle, title);
        }
    }
    /**
     * sourceId is ignored because mCallback1 is the only source. If no listener is set, the click
     * does nothing.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        android.view.View.OnClickListener actionBtnClickListener = mActionBtnClickListener;
        if (actionBtnClickListener != null) {
            actionBtnClickListener.onClick(callbackArg_0);
        }
    }
    /* dirty flags:
        0x1L: actionBtnText
        0x2L: title
        0x8L: description
        0x10L: actionBtnClickListener
        0x20L: full rebind
    */
    private long mDirtyFlags = 0xffffffffffffffffL;
}
