/*
 * Concrete binding for the variant of edit_info_profile whose root is a ScrollView and which has
 * no scrims or toolbar. The constructor has mapBindings fill a 19-slot view array from the
 * id-to-slot table, hands the slots to the base constructor, clears the binding tags and requests
 * a first rebind. The user variable is only stored in mUser, and executeBindings just clears the
 * dirty flags, so this class writes nothing from the profile to any view.
 */
package com.norvibex.lanvodex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public class EditInfoProfileBindingImpl extends EditInfoProfileBinding {

    /**
     * Null because this layout includes no other data-binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the bindings array; slots 0 and 1 are absent because those
     * views are found by their binding tags.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cl_connectivity_ref, 2);
        sViewsWithIds.put(R.id.input_layout_firstName, 3);
        sViewsWithIds.put(R.id.edit_prof_first_name, 4);
        sViewsWithIds.put(R.id.input_layout_lastName, 5);
        sViewsWithIds.put(R.id.edit_prof_last_name, 6);
        sViewsWithIds.put(R.id.input_layout_phone, 7);
        sViewsWithIds.put(R.id.edit_prof_phone, 8);
        sViewsWithIds.put(R.id.pei_dialingCode, 9);
        sViewsWithIds.put(R.id.input_layout_username, 10);
        sViewsWithIds.put(R.id.edit_prof_username, 11);
        sViewsWithIds.put(R.id.input_layout_email, 12);
        sViewsWithIds.put(R.id.edit_prof_email, 13);
        sViewsWithIds.put(R.id.input_layout_location, 14);
        sViewsWithIds.put(R.id.edit_prof_location, 15);
        sViewsWithIds.put(R.id.pei_locationLayout, 16);
        sViewsWithIds.put(R.id.pei_gpsLocationButton, 17);
        sViewsWithIds.put(R.id.pei_locationProgress, 18);
    }
    // views
    @NonNull
    private final ScrollView mboundView0;

    public EditInfoProfileBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 19 is the array size: slots 0 to 18, matching the highest slot, 18, in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private EditInfoProfileBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Nulls are passed for both bar scrims, the side scrims and the toolbar because this
        // variant has none of them, so those base fields stay null.
        super(bindingComponent, root, 0
            , null
            , null
            , bindings[2] != null ? ConnectivityViewBinding.bind((android.view.View) bindings[2]) : null
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[13]
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[4]
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[15]
            , (com.norvibex.lanvodex.login.NUXFormEditText) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[12]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            , (com.google.android.material.textfield.TextInputLayout) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            , null
            , null
            , (android.widget.Button) bindings[9]
            , (android.widget.ImageButton) bindings[17]
            , (android.widget.FrameLayout) bindings[16]
            , (android.widget.ProgressBar) bindings[18]
            , (android.widget.RelativeLayout) bindings[1]
            , null
            );
        // Slot 0 is the root ScrollView; its tag and rootId's tag are cleared after mapping, and
        // setRootTag stores this binding on root so it can be looked up from the view later.
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.rootId.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x2 is set here; any nonzero value makes hasPendingBindings true until
                // executeBindings clears it.
                mDirtyFlags = 0x2L;
        }
        // Asks the base class to schedule executeBindings rather than running it now.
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
        // Only variable id 12 is accepted and routed to setUser; for any other id nothing changes
        // and false is returned.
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
        // Only stores the profile; no dirty bit is set and no rebind is requested.
        this.mUser = User;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so there is nothing to react
        // to.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every flag; there are no binding expressions to run.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
