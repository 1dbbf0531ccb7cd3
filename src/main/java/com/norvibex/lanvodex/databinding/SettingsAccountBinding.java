/*
 * Wraps the views of the settings_account layout in typed public fields, so callers can reach each
 * settings row, switch and label without looking them up. Control runs from either inflate
 * overload, which inflates the layout, into bind, which finds each child by id and passes them all
 * to the private constructor. Thirty-four views are required, and bind throws at the first one
 * that is absent, so a returned binding never holds null in a @NonNull field. The four scrim views
 * and the toolbar are optional and may be null. Every field is final and set once, in the
 * constructor.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

/**
 * Implementing ViewBinding lets generic code take the layout's top view through getRoot without
 * knowing this class's fields.
 */
public final class SettingsAccountBinding implements ViewBinding {
    /**
     * Holds the exact view that bind received, whether inflate created it or a caller inflated it
     * and passed it in directly.
     */
    @NonNull
    private final View rootView;

    /**
     * This and the next three scrim fields, plus toolbar, are the only fields that bind fills
     * without a null check, so a layout without these ids still binds and leaves them null;
     * callers must null-check before use.
     */
    @Nullable
    public final View cdlGestureBarScrim;

    @Nullable
    public final View cdlStatusBarScrim;

    @Nullable
    public final View maLeftScrim;

    @Nullable
    public final View maRightScrim;

    /**
     * From here through the last RelativeLayout field, each value has passed a null check in bind,
     * so code holding a binding can dereference these fields directly.
     */
    @NonNull
    public final TextView stDeleteAccount;

    @NonNull
    public final RelativeLayout stDeleteAccountRelativeLayout;

    /**
     * The declared field types must match the views' classes in the layout, because the generic
     * lookup in bind casts to the field type when it assigns; a different class under this id
     * fails with ClassCastException rather than the missing-view exception.
     */
    @NonNull
    public final SwitchCompat stEnablePrivacyCheckBox;

    @NonNull
    public final TextView stEnablePrivacyDetail;

    @NonNull
    public final TextView stEnableShowContacts;

    @NonNull
    public final SwitchCompat stEnableShowContactsCheckBox;

    @NonNull
    public final TextView stEnableShowContactsDetail;

    @NonNull
    public final TextView stEnabledPrivacy;

    @NonNull
    public final SwitchCompat stKeepaliveCheckBox;

    @NonNull
    public final TextView stKeepaliveDetail;

    @NonNull
    public final RelativeLayout stKeepaliveRelativeLayout;

    @NonNull
    public final TextView stKeepaliveTitle;

    /**
     * Typed as LinearLayout rather than RelativeLayout like the row containers around it, so the
     * view under st_linearLayout must be a LinearLayout or one of its subclasses.
     */
    @NonNull
    public final LinearLayout stLinearLayout;

    @NonNull
    public final SwitchCompat stLocationCheckBox;

    @NonNull
    public final TextView stLoggedInAs;

    @NonNull
    public final RelativeLayout stManageSubscriptionRelativeLayout;

    @NonNull
    public final TextView stManageSubscriptionText;

    @NonNull
    public final TextView stPrefetchWifiOnly;

    @NonNull
    public final SwitchCompat stPrefetchWifiOnlyCheckBox;

    @NonNull
    public final RelativeLayout stPrefetchWifiOnlyRelativeLayout;

    @NonNull
    public final RelativeLayout stPrivacyRelativeLayout;

    @NonNull
    public final TextView stShareLocation;

    @NonNull
    public final TextView stShareLocationDetail;

    @NonNull
    public final RelativeLayout stShareLocationRelativeLayout;

    @NonNull
    public final RelativeLayout stShowContactsRelativeLayout;

    @NonNull
    public final RelativeLayout stSwitchUserRelativeLayout;

    @NonNull
    public final TextView stSwitchUserText;

    @NonNull
    public final SwitchCompat stSyncCheckBox;

    @NonNull
    public final TextView stSyncContact;

    @NonNull
    public final TextView stSyncContactDetail;

    @NonNull
    public final RelativeLayout stSyncRelativeLayout;

    @NonNull
    public final TextView stTestRevokeSubscription;

    @NonNull
    public final SwitchCompat stTestRevokeSubscriptionCheckBox;

    @NonNull
    public final RelativeLayout stTestRevokeSubscriptionRelativeLayout;

    /**
     * Fetched last in bind, after every required check has passed, so its absence never stops
     * binding and simply leaves this field null.
     */
    @Nullable
    public final Toolbar toolbar;

    private SettingsAccountBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
            @Nullable View cdlStatusBarScrim, @Nullable View maLeftScrim,
            @Nullable View maRightScrim, @NonNull TextView stDeleteAccount,
            @NonNull RelativeLayout stDeleteAccountRelativeLayout,
            @NonNull SwitchCompat stEnablePrivacyCheckBox,
            @NonNull TextView stEnablePrivacyDetail, @NonNull TextView stEnableShowContacts,
            @NonNull SwitchCompat stEnableShowContactsCheckBox,
            @NonNull TextView stEnableShowContactsDetail, @NonNull TextView stEnabledPrivacy,
            @NonNull SwitchCompat stKeepaliveCheckBox, @NonNull TextView stKeepaliveDetail,
            @NonNull RelativeLayout stKeepaliveRelativeLayout,
            @NonNull TextView stKeepaliveTitle, @NonNull LinearLayout stLinearLayout,
            @NonNull SwitchCompat stLocationCheckBox, @NonNull TextView stLoggedInAs,
            @NonNull RelativeLayout stManageSubscriptionRelativeLayout,
            @NonNull TextView stManageSubscriptionText, @NonNull TextView stPrefetchWifiOnly,
            @NonNull SwitchCompat stPrefetchWifiOnlyCheckBox,
            @NonNull RelativeLayout stPrefetchWifiOnlyRelativeLayout,
            @NonNull RelativeLayout stPrivacyRelativeLayout, @NonNull TextView stShareLocation,
            @NonNull TextView stShareLocationDetail,
            @NonNull RelativeLayout stShareLocationRelativeLayout,
            @NonNull RelativeLayout stShowContactsRelativeLayout,
            @NonNull RelativeLayout stSwitchUserRelativeLayout,
            @NonNull TextView stSwitchUserText, @NonNull SwitchCompat stSyncCheckBox,
            @NonNull TextView stSyncContact, @NonNull TextView stSyncContactDetail,
            @NonNull RelativeLayout stSyncRelativeLayout,
            @NonNull TextView stTestRevokeSubscription,
            @NonNull SwitchCompat stTestRevokeSubscriptionCheckBox,
            @NonNull RelativeLayout stTestRevokeSubscriptionRelativeLayout,
            @Nullable Toolbar toolbar) {
        // Stores each argument in the field of the same name; the long positional parameter list
        // means a swapped pair of same-typed arguments in bind would compile and silently
        // cross-wire two views.
        this.rootView = rootView;
        this.cdlGestureBarScrim = cdlGestureBarScrim;
        this.cdlStatusBarScrim = cdlStatusBarScrim;
        this.maLeftScrim = maLeftScrim;
        this.maRightScrim = maRightScrim;
        this.stDeleteAccount = stDeleteAccount;
        this.stDeleteAccountRelativeLayout = stDeleteAccountRelativeLayout;
        this.stEnablePrivacyCheckBox = stEnablePrivacyCheckBox;
        this.stEnablePrivacyDetail = stEnablePrivacyDetail;
        this.stEnableShowContacts = stEnableShowContacts;
        this.stEnableShowContactsCheckBox = stEnableShowContactsCheckBox;
        this.stEnableShowContactsDetail = stEnableShowContactsDetail;
        this.stEnabledPrivacy = stEnabledPrivacy;
        this.stKeepaliveCheckBox = stKeepaliveCheckBox;
        this.stKeepaliveDetail = stKeepaliveDetail;
        this.stKeepaliveRelativeLayout = stKeepaliveRelativeLayout;
        this.stKeepaliveTitle = stKeepaliveTitle;
        this.stLinearLayout = stLinearLayout;
        this.stLocationCheckBox = stLocationCheckBox;
        this.stLoggedInAs = stLoggedInAs;
        this.stManageSubscriptionRelativeLayout = stManageSubscriptionRelativeLayout;
        this.stManageSubscriptionText = stManageSubscriptionText;
        this.stPrefetchWifiOnly = stPrefetchWifiOnly;
        this.stPrefetchWifiOnlyCheckBox = stPrefetchWifiOnlyCheckBox;
        this.stPrefetchWifiOnlyRelativeLayout = stPrefetchWifiOnlyRelativeLayout;
        this.stPrivacyRelativeLayout = stPrivacyRelativeLayout;
        this.stShareLocation = stShareLocation;
        this.stShareLocationDetail = stShareLocationDetail;
        this.stShareLocationRelativeLayout = stShareLocationRelativeLayout;
        this.stShowContactsRelativeLayout = stShowContactsRelativeLayout;
        this.stSwitchUserRelativeLayout = stSwitchUserRelativeLayout;
        this.stSwitchUserText = stSwitchUserText;
        this.stSyncCheckBox = stSyncCheckBox;
        this.stSyncContact = stSyncContact;
        this.stSyncContactDetail = stSyncContactDetail;
        this.stSyncRelativeLayout = stSyncRelativeLayout;
        this.stTestRevokeSubscription = stTestRevokeSubscription;
        this.stTestRevokeSubscriptionCheckBox = stTestRevokeSubscriptionCheckBox;
        this.stTestRevokeSubscriptionRelativeLayout = stTestRevokeSubscriptionRelativeLayout;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public View getRoot() {
        // Returns the stored view, never a fresh inflation, so repeated calls give the same
        // instance.
        return rootView;
    }

    @NonNull
    public static SettingsAccountBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the inflater has no ViewGroup to build LayoutParams from and the
        // layout_* attributes on the XML's top element are not applied; callers who need those
        // sizes should use the three-argument overload.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false for attachToRoot, even when a parent is given, so the inflater
        // returns the layout's own top view rather than the parent; the parent still lets the
        // inflater create matching LayoutParams for that view.
        View root = inflater.inflate(R.layout.settings_account, parent, false);
        // Attaching is done by hand after inflation so that root stays the layout's own view for
        // bind; with attachToParent true the caller must supply a non-null parent, since addView
        // is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after attaching, so a missing-view exception from bind leaves the
        // inflated view already added to the parent.
        return bind(root);
    }

    /**
     * Public so that a caller holding an already inflated settings_account view, such as one from
     * a fragment or an included layout, can bind it without inflating again.
     */
    @NonNull
    public static SettingsAccountBinding bind(@NonNull View rootView) {
        // Leaving the labeled block means the view with the last assigned id is missing.
        int id;
        // The labeled block lets every failed check jump to one shared error path at its end, so
        // no lookup needs its own throw; a normal pass reaches the return inside and never leaves
        // the block by falling through.
        missingId: {
            // The four optional lookups come before id is first assigned, and none of them can
            // break out, which keeps id definitely assigned wherever the block is exited and lets
            // the error path use it.
            View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
            View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
            View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
            View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
            // Setting id before each required lookup is what makes the error message name the
            // right view; for example, if st_enablePrivacyCheckBox is absent, id was last set to
            // that value at the third assignment, the break jumps out, and the message names that
            // id.
            id = R.id.st_deleteAccount;
            TextView stDeleteAccount = ViewBindings.findChildViewById(rootView, R.id.st_deleteAccount);
            if (stDeleteAccount == null) {
                // Breaking at the first missing view means only that one is reported, even if
                // later ids are also absent; fixing a layout can therefore surface further missing
                // views one run at a time.
                break missingId;
            }

            id = R.id.st_deleteAccountRelativeLayout;
            RelativeLayout stDeleteAccountRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_deleteAccountRelativeLayout);
            if (stDeleteAccountRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_enablePrivacyCheckBox;
            SwitchCompat stEnablePrivacyCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_enablePrivacyCheckBox);
            if (stEnablePrivacyCheckBox == null) {
                break missingId;
            }

            id = R.id.st_enablePrivacyDetail;
            TextView stEnablePrivacyDetail = ViewBindings.findChildViewById(rootView, R.id.st_enablePrivacyDetail);
            if (stEnablePrivacyDetail == null) {
                break missingId;
            }

            id = R.id.st_enableShowContacts;
            TextView stEnableShowContacts = ViewBindings.findChildViewById(rootView, R.id.st_enableShowContacts);
            if (stEnableShowContacts == null) {
                break missingId;
            }

            id = R.id.st_enableShowContactsCheckBox;
            SwitchCompat stEnableShowContactsCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_enableShowContactsCheckBox);
            if (stEnableShowContactsCheckBox == null) {
                break missingId;
            }

            id = R.id.st_enableShowContactsDetail;
            TextView stEnableShowContactsDetail = ViewBindings.findChildViewById(rootView, R.id.st_enableShowContactsDetail);
            if (stEnableShowContactsDetail == null) {
                break missingId;
            }

            id = R.id.st_enabledPrivacy;
            TextView stEnabledPrivacy = ViewBindings.findChildViewById(rootView, R.id.st_enabledPrivacy);
            if (stEnabledPrivacy == null) {
                break missingId;
            }

            // The keepalive row is looked up as four views, a switch, its detail text, its
            // container and its title, and each is checked separately so the message points at the
            // single missing one.
            id = R.id.st_keepaliveCheckBox;
            SwitchCompat stKeepaliveCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_keepaliveCheckBox);
            if (stKeepaliveCheckBox == null) {
                break missingId;
            }

            id = R.id.st_keepaliveDetail;
            TextView stKeepaliveDetail = ViewBindings.findChildViewById(rootView, R.id.st_keepaliveDetail);
            if (stKeepaliveDetail == null) {
                break missingId;
            }

            id = R.id.st_keepaliveRelativeLayout;
            RelativeLayout stKeepaliveRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_keepaliveRelativeLayout);
            if (stKeepaliveRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_keepaliveTitle;
            TextView stKeepaliveTitle = ViewBindings.findChildViewById(rootView, R.id.st_keepaliveTitle);
            if (stKeepaliveTitle == null) {
                break missingId;
            }

            // Reassigned like every required step; if an edit adds a required lookup without
            // updating id first, a failure there would report the previous view's id instead.
            id = R.id.st_linearLayout;
            LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, R.id.st_linearLayout);
            if (stLinearLayout == null) {
                break missingId;
            }

            // Unlike the other switches, this one has no matching title text looked up in this
            // order; the share-location label and detail are fetched further on.
            id = R.id.st_locationCheckBox;
            SwitchCompat stLocationCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_locationCheckBox);
            if (stLocationCheckBox == null) {
                break missingId;
            }

            id = R.id.st_loggedInAs;
            TextView stLoggedInAs = ViewBindings.findChildViewById(rootView, R.id.st_loggedInAs);
            if (stLoggedInAs == null) {
                break missingId;
            }

            id = R.id.st_manageSubscriptionRelativeLayout;
            RelativeLayout stManageSubscriptionRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_manageSubscriptionRelativeLayout);
            if (stManageSubscriptionRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_manageSubscriptionText;
            TextView stManageSubscriptionText = ViewBindings.findChildViewById(rootView, R.id.st_manageSubscriptionText);
            if (stManageSubscriptionText == null) {
                break missingId;
            }

            id = R.id.st_prefetchWifiOnly;
            TextView stPrefetchWifiOnly = ViewBindings.findChildViewById(rootView, R.id.st_prefetchWifiOnly);
            if (stPrefetchWifiOnly == null) {
                break missingId;
            }

            id = R.id.st_prefetchWifiOnlyCheckBox;
            SwitchCompat stPrefetchWifiOnlyCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_prefetchWifiOnlyCheckBox);
            if (stPrefetchWifiOnlyCheckBox == null) {
                break missingId;
            }

            id = R.id.st_prefetchWifiOnlyRelativeLayout;
            RelativeLayout stPrefetchWifiOnlyRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_prefetchWifiOnlyRelativeLayout);
            if (stPrefetchWifiOnlyRelativeLayout == null) {
                break missingId;
            }

            // The privacy container is checked here even though its switch and texts were checked
            // earlier, since each required id is searched independently and their order does not
            // depend on the layout's nesting.
            id = R.id.st_privacyRelativeLayout;
            RelativeLayout stPrivacyRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_privacyRelativeLayout);
            if (stPrivacyRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_shareLocation;
            TextView stShareLocation = ViewBindings.findChildViewById(rootView, R.id.st_shareLocation);
            if (stShareLocation == null) {
                break missingId;
            }

            id = R.id.st_shareLocationDetail;
            TextView stShareLocationDetail = ViewBindings.findChildViewById(rootView, R.id.st_shareLocationDetail);
            if (stShareLocationDetail == null) {
                break missingId;
            }

            id = R.id.st_shareLocationRelativeLayout;
            RelativeLayout stShareLocationRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_shareLocationRelativeLayout);
            if (stShareLocationRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_showContactsRelativeLayout;
            RelativeLayout stShowContactsRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_showContactsRelativeLayout);
            if (stShowContactsRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_switchUserRelativeLayout;
            RelativeLayout stSwitchUserRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_switchUserRelativeLayout);
            if (stSwitchUserRelativeLayout == null) {
                break missingId;
            }

            id = R.id.st_switchUserText;
            TextView stSwitchUserText = ViewBindings.findChildViewById(rootView, R.id.st_switchUserText);
            if (stSwitchUserText == null) {
                break missingId;
            }

            id = R.id.st_syncCheckBox;
            SwitchCompat stSyncCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_syncCheckBox);
            if (stSyncCheckBox == null) {
                break missingId;
            }

            id = R.id.st_syncContact;
            TextView stSyncContact = ViewBindings.findChildViewById(rootView, R.id.st_syncContact);
            if (stSyncContact == null) {
                break missingId;
            }

            id = R.id.st_syncContactDetail;
            TextView stSyncContactDetail = ViewBindings.findChildViewById(rootView, R.id.st_syncContactDetail);
            if (stSyncContactDetail == null) {
                break missingId;
            }

            id = R.id.st_syncRelativeLayout;
            RelativeLayout stSyncRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_syncRelativeLayout);
            if (stSyncRelativeLayout == null) {
                break missingId;
            }

            // The last three required lookups follow the same pattern; after the final check
            // passes, no break can occur and the block always ends in the return.
            id = R.id.st_testRevokeSubscription;
            TextView stTestRevokeSubscription = ViewBindings.findChildViewById(rootView, R.id.st_testRevokeSubscription);
            if (stTestRevokeSubscription == null) {
                break missingId;
            }

            id = R.id.st_testRevokeSubscriptionCheckBox;
            SwitchCompat stTestRevokeSubscriptionCheckBox = ViewBindings.findChildViewById(rootView, R.id.st_testRevokeSubscriptionCheckBox);
            if (stTestRevokeSubscriptionCheckBox == null) {
                break missingId;
            }

            id = R.id.st_testRevokeSubscriptionRelativeLayout;
            RelativeLayout stTestRevokeSubscriptionRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_testRevokeSubscriptionRelativeLayout);
            if (stTestRevokeSubscriptionRelativeLayout == null) {
                break missingId;
            }

            // No id assignment precedes this lookup because a null toolbar is allowed and never
            // triggers the error path.
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

            // The arguments must stay in the constructor's parameter order; because most
            // neighbours share a type, the compiler catches only mismatches between TextView,
            // SwitchCompat and RelativeLayout, not swaps within one type.
            return new SettingsAccountBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim,
                    maLeftScrim, maRightScrim, stDeleteAccount, stDeleteAccountRelativeLayout,
                    stEnablePrivacyCheckBox, stEnablePrivacyDetail, stEnableShowContacts,
                    stEnableShowContactsCheckBox, stEnableShowContactsDetail, stEnabledPrivacy,
                    stKeepaliveCheckBox, stKeepaliveDetail, stKeepaliveRelativeLayout,
                    stKeepaliveTitle, stLinearLayout, stLocationCheckBox, stLoggedInAs,
                    stManageSubscriptionRelativeLayout, stManageSubscriptionText, stPrefetchWifiOnly,
                    stPrefetchWifiOnlyCheckBox, stPrefetchWifiOnlyRelativeLayout,
                    stPrivacyRelativeLayout, stShareLocation, stShareLocationDetail,
                    stShareLocationRelativeLayout, stShowContactsRelativeLayout,
                    stSwitchUserRelativeLayout, stSwitchUserText, stSyncCheckBox, stSyncContact,
                    stSyncContactDetail, stSyncRelativeLayout, stTestRevokeSubscription,
                    stTestRevokeSubscriptionCheckBox, stTestRevokeSubscriptionRelativeLayout, toolbar);
        }
        // Reached only through a break, so id holds the last required id that was assigned, which
        // is the one whose lookup returned null; getResourceName turns it into a readable name of
        // the form package:id/entry for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown instead of returning a partly filled binding, so
        // callers never receive an object that breaks its own @NonNull fields; it is unchecked, so
        // callers are not forced to catch it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
