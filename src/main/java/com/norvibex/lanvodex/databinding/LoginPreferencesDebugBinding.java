/*
 * Binds the login_preferences_debug layout, whose ConstraintLayout root holds four buttons, a
 * hostname edit field, two switches and five text views, into one object of typed fields.
 * Inflation always ends in bind, which walks the lookups in declaration order inside a labeled
 * block. It stops at the first missing view and turns that view's recorded ID into a
 * NullPointerException message. Every field is non-null on a constructed instance.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.login.NUXFormEditText;

public final class LoginPreferencesDebugBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button debugLogBtn;

    @NonNull
    public final NUXFormEditText lpdHostnameEdit;

    @NonNull
    public final Button lpdProdBtn;

    @NonNull
    public final Button lpdSaveBtn;

    @NonNull
    public final Button lpdStageBtn;

    /**
     * Same object as rootView, because bind casts the root itself rather than looking up a child.
     */
    @NonNull
    public final ConstraintLayout rootId;

    @NonNull
    public final SwitchCompat stInAppMessageToggle;

    @NonNull
    public final TextView stTxtInAppMessage;

    @NonNull
    public final TextView stTxtInAppMessageDesc;

    @NonNull
    public final TextView stTxtVoxAnimation;

    @NonNull
    public final TextView stTxtVoxAnimationDesc;

    @NonNull
    public final SwitchCompat stVoxAnimationToggle;

    @NonNull
    public final TextView strHost;

    private LoginPreferencesDebugBinding(@NonNull ConstraintLayout rootView, @NonNull Button debugLogBtn,
                                        @NonNull NUXFormEditText lpdHostnameEdit, @NonNull Button lpdProdBtn,
                                        @NonNull Button lpdSaveBtn, @NonNull Button lpdStageBtn,
                                        @NonNull ConstraintLayout rootId,
                                        @NonNull SwitchCompat stInAppMessageToggle,
                                        @NonNull TextView stTxtInAppMessage, @NonNull TextView stTxtInAppMessageDesc,
                                        @NonNull TextView stTxtVoxAnimation, @NonNull TextView stTxtVoxAnimationDesc,
                                        @NonNull SwitchCompat stVoxAnimationToggle, @NonNull TextView strHost) {
        this.rootView = rootView;
        this.debugLogBtn = debugLogBtn;
        this.lpdHostnameEdit = lpdHostnameEdit;
        this.lpdProdBtn = lpdProdBtn;
        this.lpdSaveBtn = lpdSaveBtn;
        this.lpdStageBtn = lpdStageBtn;
        this.rootId = rootId;
        this.stInAppMessageToggle = stInAppMessageToggle;
        this.stTxtInAppMessage = stTxtInAppMessage;
        this.stTxtInAppMessageDesc = stTxtInAppMessageDesc;
        this.stTxtVoxAnimation = stTxtVoxAnimation;
        this.stTxtVoxAnimationDesc = stTxtVoxAnimationDesc;
        this.stVoxAnimationToggle = stVoxAnimationToggle;
        this.strHost = strHost;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the returned root is detached and the caller must add it
     * somewhere.
     */
    @NonNull
    public static LoginPreferencesDebugBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginPreferencesDebugBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout parameters here; attaching is left to addView, which needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.login_preferences_debug, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first missing view; the views after it are not looked
     * up.
     */
    @NonNull
    public static LoginPreferencesDebugBinding bind(@NonNull View rootView) {
        // Tracks the last looked-up ID so a missing view can be reported by name
        int id;
        missingId: {
            Button debugLogBtn = ViewBindings.findChildViewById(rootView, R.id.debug_log_btn);
            // Here id is set after each lookup rather than before it. This still works because the
            // null check follows the assignment, so at any break id names the view that was just
            // missing.
            id = R.id.debug_log_btn;
            if (debugLogBtn == null) {
                break missingId;
            }

            NUXFormEditText lpdHostnameEdit = ViewBindings.findChildViewById(rootView, R.id.lpd_hostname_edit);
            id = R.id.lpd_hostname_edit;
            if (lpdHostnameEdit == null) {
                break missingId;
            }

            Button lpdProdBtn = ViewBindings.findChildViewById(rootView, R.id.lpd_prod_btn);
            id = R.id.lpd_prod_btn;
            if (lpdProdBtn == null) {
                break missingId;
            }

            Button lpdSaveBtn = ViewBindings.findChildViewById(rootView, R.id.lpd_save_btn);
            id = R.id.lpd_save_btn;
            if (lpdSaveBtn == null) {
                break missingId;
            }

            Button lpdStageBtn = ViewBindings.findChildViewById(rootView, R.id.lpd_stage_btn);
            id = R.id.lpd_stage_btn;
            if (lpdStageBtn == null) {
                break missingId;
            }

            // The cast sits between lookups. A root that is not a ConstraintLayout therefore
            // throws ClassCastException only after the first five views are found, and a missing
            // earlier view is reported first.
            ConstraintLayout rootId = (ConstraintLayout) rootView;

            // Both switches are required; a missing one breaks out like any other lookup.
            SwitchCompat stInAppMessageToggle = ViewBindings.findChildViewById(rootView, R.id.st_inAppMessageToggle);
            id = R.id.st_inAppMessageToggle;
            if (stInAppMessageToggle == null) {
                break missingId;
            }

            TextView stTxtInAppMessage = ViewBindings.findChildViewById(rootView, R.id.st_txt_inAppMessage);
            id = R.id.st_txt_inAppMessage;
            if (stTxtInAppMessage == null) {
                break missingId;
            }

            TextView stTxtInAppMessageDesc = ViewBindings.findChildViewById(rootView, R.id.st_txt_inAppMessageDesc);
            id = R.id.st_txt_inAppMessageDesc;
            if (stTxtInAppMessageDesc == null) {
                break missingId;
            }

            TextView stTxtVoxAnimation = ViewBindings.findChildViewById(rootView, R.id.st_txt_voxAnimation);
            id = R.id.st_txt_voxAnimation;
            if (stTxtVoxAnimation == null) {
                break missingId;
            }

            TextView stTxtVoxAnimationDesc = ViewBindings.findChildViewById(rootView, R.id.st_txt_voxAnimationDesc);
            id = R.id.st_txt_voxAnimationDesc;
            if (stTxtVoxAnimationDesc == null) {
                break missingId;
            }

            SwitchCompat stVoxAnimationToggle = ViewBindings.findChildViewById(rootView, R.id.st_voxAnimationToggle);
            id = R.id.st_voxAnimationToggle;
            if (stVoxAnimationToggle == null) {
                break missingId;
            }

            // Example: with every view present except str_host, all eleven earlier lookups
            // succeed, id becomes R.id.str_host, and the block exits to the throw naming that ID.
            TextView strHost = ViewBindings.findChildViewById(rootView, R.id.str_host);
            id = R.id.str_host;
            if (strHost == null) {
                break missingId;
            }

            // rootView and rootId are passed as the same object, once for getRoot and once as the
            // public field.
            return new LoginPreferencesDebugBinding((ConstraintLayout) rootView, debugLogBtn,
                    lpdHostnameEdit, lpdProdBtn, lpdSaveBtn, lpdStageBtn, rootId, stInAppMessageToggle,
                    stTxtInAppMessage, stTxtInAppMessageDesc, stTxtVoxAnimation, stTxtVoxAnimationDesc,
                    stVoxAnimationToggle, strHost);
        }
        // Reached only through a break; getResourceName turns the stored ID into its
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
