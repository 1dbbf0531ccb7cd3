/*
 * Binds the manage_members_list layout into typed fields: a list view with a framework ID, a
 * progress bar, add-member image, layout and text views, an admin lock layout, and two views that
 * may be absent. bind looks these up in order inside a labeled block. A missing required view
 * breaks out to a throw naming it, while the scrim and toolbar are stored even when their lookups
 * return null.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ManageMembersListBinding implements ViewBinding {
    /**
     * Plain View type: bind passes the root on without a cast, so any root view type is accepted.
     */
    @NonNull
    private final View rootView;

    /**
     * Nullable because bind never checks this lookup; callers must test it.
     */
    @Nullable
    public final View cdlStatusBarScrim;

    @NonNull
    public final ListView list;

    @NonNull
    public final ProgressBar loadingProgressBar;

    @NonNull
    public final ImageView mmlAddMemberImageView;

    @NonNull
    public final RelativeLayout mmlAddMemberLayout;

    @NonNull
    public final TextView mmlAddMemberTextView;

    @NonNull
    public final LinearLayout mmlAdminlockLayout;

    /**
     * Also unchecked in bind, so it is null when the inflated layout has no toolbar view.
     */
    @Nullable
    public final Toolbar toolbar;

    private ManageMembersListBinding(@NonNull View rootView, @Nullable View cdlStatusBarScrim,
                                    @NonNull ListView list, @NonNull ProgressBar loadingProgressBar,
                                    @NonNull ImageView mmlAddMemberImageView, @NonNull RelativeLayout mmlAddMemberLayout,
                                    @NonNull TextView mmlAddMemberTextView, @NonNull LinearLayout mmlAdminlockLayout,
                                    @Nullable Toolbar toolbar) {
        this.rootView = rootView;
        this.cdlStatusBarScrim = cdlStatusBarScrim;
        this.list = list;
        this.loadingProgressBar = loadingProgressBar;
        this.mmlAddMemberImageView = mmlAddMemberImageView;
        this.mmlAddMemberLayout = mmlAddMemberLayout;
        this.mmlAddMemberTextView = mmlAddMemberTextView;
        this.mmlAdminlockLayout = mmlAdminlockLayout;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ManageMembersListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ManageMembersListBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates against parent for layout parameters only; attaching is done by addView, which
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.manage_members_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ManageMembersListBinding bind(@NonNull View rootView) {
        // Tracks the last looked-up ID so a missing view can be reported by name
        int id;
        missingId: {
            // The scrim lookup sets no id because it never breaks. Before each required lookup
            // below, id is set so that at a break it names the view just found missing.
            View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
            // The list uses the platform android.R.id.list ID rather than an app ID, so the
            // failure message resolves it in the android package.
            id = android.R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, android.R.id.list);
            if (list == null) {
                break missingId;
            }

            id = R.id.loading_progress_bar;
            ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, R.id.loading_progress_bar);
            if (loadingProgressBar == null) {
                break missingId;
            }

            id = R.id.mml_add_member_image_view;
            ImageView mmlAddMemberImageView = ViewBindings.findChildViewById(rootView, R.id.mml_add_member_image_view);
            if (mmlAddMemberImageView == null) {
                break missingId;
            }

            id = R.id.mml_add_member_layout;
            RelativeLayout mmlAddMemberLayout = ViewBindings.findChildViewById(rootView, R.id.mml_add_member_layout);
            if (mmlAddMemberLayout == null) {
                break missingId;
            }

            id = R.id.mml_add_member_text_view;
            TextView mmlAddMemberTextView = ViewBindings.findChildViewById(rootView, R.id.mml_add_member_text_view);
            if (mmlAddMemberTextView == null) {
                break missingId;
            }

            id = R.id.mml_adminlock_layout;
            LinearLayout mmlAdminlockLayout = ViewBindings.findChildViewById(rootView, R.id.mml_adminlock_layout);
            if (mmlAdminlockLayout == null) {
                break missingId;
            }

            // The toolbar is looked up last and stored without a check, so a missing toolbar never
            // prevents construction.
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

            return new ManageMembersListBinding(rootView, cdlStatusBarScrim, list, loadingProgressBar,
                    mmlAddMemberImageView, mmlAddMemberLayout, mmlAddMemberTextView, mmlAdminlockLayout,
                    toolbar);
        }
        // Example: if mml_adminlock_layout is absent, the five earlier required lookups succeed,
        // id holds R.id.mml_adminlock_layout, and the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
