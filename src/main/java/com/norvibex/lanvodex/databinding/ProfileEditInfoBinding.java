/*
 * Binds the views of the profile_edit_info layout to typed fields and holds a Profile variable for
 * that layout. A constructor resolves every view once, by index, from an array built out of the
 * view-id table. The static inflate and bind methods are the entry points, and each path ends in
 * that constructor. mDirtyFlags is shared by invalidateAll, hasPendingBindings and
 * executeBindings, and every access to it is guarded by the binding's own lock.
 */
package com.norvibex.lanvodex.databinding;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.login.NUXFormEditText;
import com.norvibex.lanvodex.R;

public class ProfileEditInfoBinding extends ViewDataBinding {

    /**
     * Being null, this tells mapBindings that the layout has no included sub-layouts to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view resource id to its slot in the array that mapBindings returns. For example,
     * R.id.edit_prof_email maps to 13, so bindings[13] becomes editProfEmail. Slots 0 and 1 are
     * absent because those views are found by their binding tags instead.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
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
    /**
     * This is the only view field marked nullable, so callers should check it before use.
     */
    @Nullable
    public final android.view.View clConnectivityRef;
    @NonNull
    public final NUXFormEditText editProfEmail;
    @NonNull
    public final NUXFormEditText editProfFirstName;
    @NonNull
    public final NUXFormEditText editProfLastName;
    @NonNull
    public final TextInputEditText editProfLocation;
    @NonNull
    public final NUXFormEditText editProfPhone;
    @NonNull
    public final TextInputEditText editProfUsername;
    @NonNull
    public final TextInputLayout inputLayoutEmail;
    @NonNull
    public final TextInputLayout inputLayoutFirstName;
    @NonNull
    public final TextInputLayout inputLayoutLastName;
    @NonNull
    public final TextInputLayout inputLayoutLocation;
    @NonNull
    public final TextInputLayout inputLayoutPhone;
    @NonNull
    public final TextInputLayout inputLayoutUsername;
    /**
     * The root ScrollView (slot 0) and the RelativeLayout (slot 1) are kept private and are not
     * exposed like the id-mapped views.
     */
    @NonNull
    private final android.widget.ScrollView mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    public final Button peiDialingCode;
    @NonNull
    public final ImageButton peiGpsLocationButton;
    @NonNull
    public final FrameLayout peiLocationLayout;
    @NonNull
    public final ProgressBar peiLocationProgress;
    // variables
    @Nullable
    private Profile mUser;
    // dirty flag
    private long mDirtyFlags = -1L;

    /**
     * The 0 passed to super means no observable fields are tracked, which matches onFieldChange
     * always returning false.
     */
    public ProfileEditInfoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Nineteen slots cover indices 0 through 18: the two tagged views plus the seventeen
        // entries in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds);
        this.clConnectivityRef = (android.view.View) bindings[2];
        this.editProfEmail = (NUXFormEditText) bindings[13];
        this.editProfFirstName = (NUXFormEditText) bindings[4];
        this.editProfLastName = (NUXFormEditText) bindings[6];
        this.editProfLocation = (TextInputEditText) bindings[15];
        this.editProfPhone = (NUXFormEditText) bindings[8];
        this.editProfUsername = (TextInputEditText) bindings[11];
        this.inputLayoutEmail = (TextInputLayout) bindings[12];
        this.inputLayoutFirstName = (TextInputLayout) bindings[3];
        this.inputLayoutLastName = (TextInputLayout) bindings[5];
        this.inputLayoutLocation = (TextInputLayout) bindings[14];
        this.inputLayoutPhone = (TextInputLayout) bindings[7];
        this.inputLayoutUsername = (TextInputLayout) bindings[10];
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // The tags are cleared once the views are resolved, so the marker tags are not left on the
        // views.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.peiDialingCode = (Button) bindings[9];
        this.peiGpsLocationButton = (ImageButton) bindings[17];
        this.peiLocationLayout = (FrameLayout) bindings[16];
        this.peiLocationProgress = (ProgressBar) bindings[18];
        setRootTag(root);
        // At this point mDirtyFlags is still -1L (all bits set). invalidateAll replaces it with
        // 0x2 and schedules the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Sets the flags to 0x2, whatever they were before. hasPendingBindings then reports true
        // until executeBindings clears them.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit counts as pending, whether it is the initial -1L or the 0x2 set by
            // invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 2 is accepted, and it is routed to setUser. A value that is not a Profile throws
        // ClassCastException at the cast. Any other id leaves the binding unchanged and returns
        // false.
        if (2 == variableId) {
            setUser((Profile) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * This only stores the reference. It does not touch mDirtyFlags, so it never triggers a rebind
     * by itself.
     */
    public void setUser(@Nullable Profile User) {
        this.mUser = User;
    }

    @Nullable
    public Profile getUser() {
        return mUser;
    }

    /**
     * No observable fields are registered, so no change notification ever marks this binding
     * dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Takes a snapshot of the flags and resets them to zero under the lock, which leaves
     * hasPendingBindings false afterwards. No view is updated from the snapshot.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ProfileEditInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ProfileEditInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ProfileEditInfoBinding)DataBindingUtil.<ProfileEditInfoBinding>inflate(inflater, R.layout.profile_edit_info, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ProfileEditInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ProfileEditInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The view is inflated without a parent and left detached, then passed to bind, which
        // performs the tag check.
        return bind(inflater.inflate(R.layout.profile_edit_info, null, false), bindingComponent);
    }
    @NonNull
    public static ProfileEditInfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ProfileEditInfoBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry the tag for this layout. A view from any other layout, or one with a
        // null tag, throws here and no binding is built.
        if (!"layout/profile_edit_info_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ProfileEditInfoBinding(bindingComponent, view);
    }
}
