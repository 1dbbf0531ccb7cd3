/*
 * Concrete binding for the variant of edit_info_profile whose root is a RelativeLayout and which
 * also carries the status-bar and gesture-bar scrims, the left and right scrims and the toolbar.
 * The constructor has mapBindings fill a 24-slot view array from the id-to-slot table, passes the
 * slots to the base constructor, clears the binding tags and requests a first rebind. As in the
 * ScrollView variant, setUser only stores the profile and executeBindings only clears the dirty
 * flags.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public class EditInfoProfileBindingV35Impl extends EditInfoProfileBinding {

    /**
     * Null because this layout includes no other data-binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Slots differ from the other variant because of the extra views, so the same field sits in a
     * different slot: for example, edit_prof_email is slot 17 here but 13 in the ScrollView
     * variant.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cl_connectivity_ref, 2);
        sViewsWithIds.put(R.id.cdl_status_bar_scrim, 3);
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(R.id.ma_left_scrim, 5);
        sViewsWithIds.put(R.id.ma_right_scrim, 6);
        sViewsWithIds.put(R.id.input_layout_firstName, 7);
        sViewsWithIds.put(R.id.edit_prof_first_name, 8);
        sViewsWithIds.put(R.id.input_layout_lastName, 9);
        sViewsWithIds.put(R.id.edit_prof_last_name, 10);
        sViewsWithIds.put(R.id.input_layout_phone, 11);
        sViewsWithIds.put(R.id.edit_prof_phone, 12);
        sViewsWithIds.put(R.id.pei_dialingCode, 13);
        sViewsWithIds.put(R.id.input_layout_username, 14);
        sViewsWithIds.put(R.id.edit_prof_username, 15);
        sViewsWithIds.put(R.id.input_layout_email, 16);
        sViewsWithIds.put(R.id.edit_prof_email, 17);
        sViewsWithIds.put(R.id.input_layout_location, 18);
        sViewsWithIds.put(R.id.edit_prof_location, 19);
        sViewsWithIds.put(R.id.pei_locationLayout, 20);
        sViewsWithIds.put(R.id.pei_gpsLocationButton, 21);
        sViewsWithIds.put(R.id.pei_locationProgress, 22);
        sViewsWithIds.put(R.id.cdl_gesture_bar_scrim, 23);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public EditInfoProfileBindingV35Impl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 24 slots cover 0 to 23; cdl_gesture_bar_scrim takes the last one, 23.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private EditInfoProfileBindingV35Impl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order: the gesture-bar scrim
        // from slot 23 comes first and the status-bar scrim from slot 3 second. When slot 2 is
        // null, no ConnectivityViewBinding is made and null is passed.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[23]
            , (android.view.View) bindings[3]
            , bindings[2] != null ? ConnectivityViewBinding.bind((android.view.View) bindings[2]) : null
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[17]
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[8]
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[10]
            , (com.google.android.material.textfield.TextInputEditText) bindings[19]
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[12]
            , (com.google.android.material.textfield.TextInputEditText) bindings[15]
            , (com.google.android.material.textfield.TextInputLayout) bindings[16]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (com.google.android.material.textfield.TextInputLayout) bindings[18]
            , (com.google.android.material.textfield.TextInputLayout) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (android.view.View) bindings[5]
            , (android.view.View) bindings[6]
            , (android.widget.Button) bindings[13]
            , (android.widget.ImageButton) bindings[21]
            , (android.widget.FrameLayout) bindings[20]
            , (android.widget.ProgressBar) bindings[22]
            , (android.widget.RelativeLayout) bindings[1]
            , (androidx.appcompat.widget.Toolbar) bindings[4]
            );
        // Slot 0 is the root RelativeLayout, distinct from rootId in slot 1; both tags are cleared
        // after mapping, and setRootTag links this binding to root.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.rootId.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0x2, replacing the all-ones start value, before asking for a
                // rebind.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag counts as a pending binding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 12 is handled; other ids return false with no change.
        if (12 == variableId) {
            setUser((com.norvibex.lanvodex.contacts.Profile) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUser(@Nullable com.norvibex.lanvodex.contacts.Profile User) {
        // Stores the profile without setting a dirty flag or requesting a rebind.
        this.mUser = User;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so field changes are never handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resets the flags; there are no expressions to evaluate.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
