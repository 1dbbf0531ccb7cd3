/*
 * Shows the account settings screen and turns taps on its rows into changes held by
 * AccountSettingsViewModel. onCreate wires each row: for business users it hides several rows and
 * the divider after each, and for others it attaches click and checked-change listeners that call
 * the view model's setters, some after a confirmation dialog. The view model's state is observed
 * through VmStateBinder and written back into the checkboxes while applyingVmState is set, which
 * every listener checks so that rendering never loops back into the setters. An age-verification
 * result, cached or fetched, can force privacy mode on and contact visibility off, both in the
 * views and in the view model. The screen also handles location permission and settings, contact
 * sync accounts, subscription management, logout and delete-account navigation.
 */
package com.norvibex.lanvodex.Settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.billing.AgeVerificationHelper;
import com.norvibex.lanvodex.billing.AgeVerificationManager;
import com.norvibex.lanvodex.billing.AgeVerificationRestrictionHelper;
import com.norvibex.lanvodex.billing.PurchaseRepository;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.login.SSOUtils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose views are built once in onCreate and refreshed in onResume. The view model
 * survives configuration changes, but the view fields are rebound on each creation.
 */
public class AccountSettings extends LanvodexActivity
{

    private static final String LOG_PREFIX = "AV_SETTINGS";
    /**
     * When non-null, createAccountSettingsViewModel builds the view model on this data source
     * through a custom factory instead of the default provider.
     */
    @VisibleForTesting
    static SettingsDataSource settingsDataSourceForTest = null;

    /**
     * Taken from the application singleton when the activity is constructed. It is read for the
     * user_id fallback and written for the testRevokeSubscription flag.
     */
    private final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
    /**
     * Holds the latest result from checkAgeVerificationAndApplyRestrictions and stays null until
     * the first result arrives. The privacy and contacts gates pass it to canToggleSettingsNow,
     * and the restriction dialog uses it when nothing is cached.
     */
    private AgeVerificationManager.AgeVerificationResult currentAgeVerificationResult = null;
    private CompoundButton prefetchWifiOnlyCB = null;
    private CompoundButton syncCB = null;
    /**
     * Stays hidden for non-business users, where a click on the row runs the permission flow
     * instead.
     */
    private CompoundButton locationCB;
    private CompoundButton privacyModeCB = null;
    /**
     * Kept in a field so it can be detached and reattached around programmatic setChecked calls
     * that must not pass through the age gate again.
     */
    private CompoundButton.OnCheckedChangeListener privacyModeListener;
    private CompoundButton showMyContactsCB = null;
    private CompoundButton.OnCheckedChangeListener showMyContactsListener;
    private CompoundButton keepaliveCB = null;

    private TextView privacyPolicyDesc;
    private TextView showMyContactsDesc;

    /**
     * Request code that onActivityResult checks before opening the edited profile's conversation.
     */
    protected static final int EDIT_PROFILE = 0;

    private PredictiveBackController predictiveBack;
    /**
     * Set to true on logout approval, on the home button and after onPause sends its event.
     * onPause passes it to shouldRunExitSideEffect.
     */
    private boolean mainMenuEventFired;

    private static final RVLog logger = new RVLog("AccountSettings");

    /**
     * Created in onCreate and dismissed in onDestroy.
     */
    private ProgressDialog progressDialog;

    private AccountSettingsViewModel accountSettingsViewModel;
    /**
     * True only while the state observer writes view-model values into the checkboxes. Every
     * checked-change listener returns at once while it is set, so rendering state never calls a
     * setter again or opens a confirmation dialog.
     */
    private boolean applyingVmState;

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Uses the same version check as onCreate, so the theme's action bar is used only on
        // releases that also take the setupActionBar path.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before the findViewById calls below. The view model must
        // exist before any listener is attached, because every listener calls it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_account);
        setupPredictiveBackHandling();
        accountSettingsViewModel = createAccountSettingsViewModel();

        // Older releases use the theme's action bar. Newer releases draw edge-to-edge, so the
        // status, gesture and side scrims are painted with the app background and the layout's
        // toolbar becomes the action bar.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.account_settings);
        } else {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
            setSupportActionBar(findViewById(R.id.toolbar));
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.account_settings);
            }
        }

        ViewGroup accountSettingsLinearLayout = findViewById(R.id.st_linearLayout);
        /**
         * This Linear Layout is used to hide MenuItemDivider when corresponding field is hid
         */

        RelativeLayout switchUserRelativeLayout = findViewById(R.id.st_switchUserRelativeLayout);
        // The click only records an analytics event and opens the confirmation dialog; nothing is
        // logged out until that dialog's positive button is pressed.
        switchUserRelativeLayout.setOnClickListener(v -> {
            LanvodexApplication.getInstance().trackMixPanelEvent("/logout_request", null);
            showAccountLogOutDialog();
        });

        RelativeLayout manageSubscriptionRelativeLayout = findViewById(R.id.st_manageSubscriptionRelativeLayout);
        manageSubscriptionRelativeLayout.setOnClickListener(v -> {
            LanvodexApplication.getInstance().trackMixPanelEvent("/manage_subscription_clicked", null);
            openManageSubscription();
        });

        // test-revoke-subscription is disabled
        RelativeLayout testRevokeSubscriptionRelativeLayout = findViewById(R.id.st_testRevokeSubscriptionRelativeLayout);

        // The row is always hidden, and each creation of the screen writes false to
        // testRevokeSubscription on a background job, so a true value left behind does not last
        // past opening this screen.
        testRevokeSubscriptionRelativeLayout.setVisibility(View.GONE);
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
            prefs.writeBooleanSync("testRevokeSubscription", false);
        });

        progressDialog = new ProgressDialog(AccountSettings.this);

        Profile profile = ProfilesController.getInstance().getMyProfile();
        TextView loggedInAsTextView = findViewById(R.id.st_loggedInAs);

        // A profile whose contact type is 1 gets the Facebook text without a user id. A null
        // profile or any other type shows the logged-in-as label with the session's user id
        // appended.
        if(profile != null && profile.getContactType() == 1) {
            loggedInAsTextView.setText(getString(R.string.logged_in_facebook));
        } else {
            loggedInAsTextView.setText(R.string.logged_in_as);
            loggedInAsTextView.append(SessionManager.getInstance().getUserId());
        }

        RelativeLayout deleteAccountRelativeLayout =
                (RelativeLayout) findViewById(R.id.st_deleteAccountRelativeLayout);

        // disable this option in Business Edition completely
        if(LanvodexApplication.getInstance().isBusinessUser()) {
            deleteAccountRelativeLayout.setVisibility(View.GONE);
            removeMenuItemDivider(accountSettingsLinearLayout, deleteAccountRelativeLayout);
        } else {
            deleteAccountRelativeLayout.setOnClickListener(v -> {
                LanvodexApplication.getInstance().trackMixPanelEvent("/delete_account_request", null);
                showAccountDeleteDialog();

            });
        }

        RelativeLayout prefetchWifiOnlyRelativeLayout =
                (RelativeLayout) findViewById(R.id.st_prefetchWifiOnlyRelativeLayout);

        // disable this option in Business Edition completely
        if(LanvodexApplication.getInstance().isBusinessUser()) {
            prefetchWifiOnlyRelativeLayout.setVisibility(View.GONE);
            removeMenuItemDivider(accountSettingsLinearLayout, prefetchWifiOnlyRelativeLayout);
        } else {
            // A tap on the row flips the checkbox, which runs the listener below just as a direct
            // tap would.
            prefetchWifiOnlyRelativeLayout.setOnClickListener(v -> prefetchWifiOnlyCB.setChecked(!prefetchWifiOnlyCB.isChecked()));

            prefetchWifiOnlyCB = (CompoundButton) findViewById(R.id.st_prefetchWifiOnlyCheckBox);
            // Turning the option on asks for confirmation while the box already shows checked. OK
            // leaves it checked, so no new change event fires, and commits true. Cancel or back
            // sets it false, which runs this listener again with false and commits false without a
            // dialog.
            prefetchWifiOnlyCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (applyingVmState) {
                    return;
                }
                boolean checked = prefetchWifiOnlyCB.isChecked();
                if (checked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettings.this);
                    builder.setTitle(R.string.are_you_sure_confirmation_title);
                    builder.setMessage(R.string.prefetch_only_on_wifi_confirmation);
                    builder.setCancelable(true);
                    builder.setOnCancelListener(dialog -> prefetchWifiOnlyCB.setChecked(false));
                    builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                        prefetchWifiOnlyCB.setChecked(true);
                        accountSettingsViewModel.setPrefetchWifiOnly(true);
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
                        prefetchWifiOnlyCB.setChecked(false);
                        prefs.readBoolean("prefetch_wifi_only", false);
                        dialog.dismiss();
                    });
                    builder.show();
                } else {
                    accountSettingsViewModel.setPrefetchWifiOnly(false);
                }
            });
        }


        RelativeLayout shareLocationRelativeLayout = findViewById(R.id.st_shareLocationRelativeLayout);
        // The checkbox is looked up before the business check because both branches use the
        // layout, though only the non-business branch hides it.
        locationCB = (CompoundButton) findViewById(R.id.st_locationCheckBox);

        // disable this option in Business Edition completely
        if(LanvodexApplication.getInstance().isBusinessUser()) {
            shareLocationRelativeLayout.setVisibility(View.GONE);
            removeMenuItemDivider(accountSettingsLinearLayout, shareLocationRelativeLayout);
        } else {
            locationCB.setVisibility(View.GONE);
            shareLocationRelativeLayout.setOnClickListener(view -> {
                LanvodexApplication.getInstance().trackMixPanelEvent("/account_details/share_location", null);

                // These three values are read before setPermissionsAndSettingsFlags runs, so the
                // branches below decide on the values from before that refresh.
                boolean isLocationServiceAvailable = LocationController.getInstance().isLocationServiceAvailable();
                boolean isLocationAvailable = PermUtils.isLocationAvailable(LanvodexApplication.getInstance()
                        .getApplicationContext());
                boolean isLocationPermissionInSettings = LocationController.getInstance().getLocationPermissionSettings();
                LocationController.getInstance().setPermissionsAndSettingsFlags();

                // If the app has location permission but the device's location is off, a dialog
                // asks the user to turn it on. Opening the app settings page would not help in
                // that case.
                if (!LocationController.getInstance().isDeviceLocationAvailable() && isLocationAvailable) {
                    FragmentManager fm = getSupportFragmentManager();
                    LanvodexMainDialogFragment lanvodexMainDialogFragment = LanvodexMainDialogFragment.newInstance
                            (getString(R.string.device_location_off),
                                    getString(R.string.turn_on_your_device_location));
                    lanvodexMainDialogFragment.show(fm, getString(R.string.device_location_off));
                } else if (isLocationAvailable || isLocationPermissionInSettings) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (PermUtils.requestForLocation(AccountSettings.this) || isLocationServiceAvailable) {
                    LocationController.getInstance().setPermissionsAndSettingsFlags();
                    LocationController.getInstance().startLocationMonitoring();
                }

            });
        }


        RelativeLayout syncRelativeLayout = findViewById(R.id.st_syncRelativeLayout);
        // The sync row is hidden for every user. Only the business branch removes its divider, and
        // the non-business branch still wires the listeners.
        syncRelativeLayout.setVisibility(View.GONE);
        if(LanvodexApplication.getInstance().isBusinessUser()) {
            removeMenuItemDivider(accountSettingsLinearLayout, syncRelativeLayout);
        } else {
            syncRelativeLayout.setOnClickListener(v -> syncCB.setChecked(!syncCB.isChecked()));

            syncCB = (CompoundButton) findViewById(R.id.st_syncCheckBox);
            syncCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (applyingVmState) {
                    return;
                }
                // The session user id names the sync account. An empty id falls back to the stored
                // user_id preference, and a null id is passed on unchanged.
                String userName = SessionManager.getInstance().getUserId();
                if (userName != null && userName.length() == 0) {
                    userName = prefs.read("user_id", "");
                }

                // if user turned contact sync on, try to create an account for the user.
                if (isChecked) {
                    Account syncAccount= null;
                    Context context = LanvodexApplication.getContext();
                    AccountManager mgr = AccountManager.get(context);
                    Account[] accounts = mgr.getAccountsByType("com.lanvodex.account");

                    // check if user already had an account set for syncing.
                    if (accounts != null && accounts.length > 0) {
                        syncAccount = accounts[0];
                    } else {
                        // this is a first run, account is not created yet.
                        syncAccount = new Account(userName,"com.lanvodex.account");
                        if (mgr.addAccountExplicitly(syncAccount, null, null))
                            // if user created an account, configure the account to make sync happen automatically.
                            ContentResolver.setSyncAutomatically(syncAccount, ContactsContract.AUTHORITY,true);
                    }
                    Bundle settingsBundle = new Bundle();
                    // Expedited and manual extras make the requested contacts sync run now instead
                    // of waiting for the sync scheduler.
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(
                            ContentResolver.SYNC_EXTRAS_MANUAL, true);

                    ContentResolver.requestSync(syncAccount, ContactsContract.AUTHORITY, settingsBundle);
                } else {
                    // if user turned contact sync off, remove the sync account and its contacts in the background.
                    final String accName = userName;
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(() -> {
                        Account syncAccount = new Account(accName, "com.lanvodex.account");
                        ContentResolver.cancelSync(syncAccount, ContactsContract.AUTHORITY);
                        AccountManager mgr = AccountManager.get(LanvodexApplication.getContext());
                        mgr.removeAccount(syncAccount, null, null);
                        ContactsController.clearLanvodexAccountContacts();
                    });

                }

                // Runs on both the on and the off path, after the account work has been started.
                accountSettingsViewModel.setContactSyncEnabled(isChecked);
            });
        }

        RelativeLayout privacyRelativeLayout = findViewById(R.id.st_privacyRelativeLayout);

        if(LanvodexApplication.getInstance().isBusinessUser()) {
            privacyRelativeLayout.setVisibility(View.GONE);
            removeMenuItemDivider(accountSettingsLinearLayout, privacyRelativeLayout);
        }  else {
            // The age gate is checked before the tap flips the checkbox, so a blocked tap only
            // shows the restriction dialog.
            privacyRelativeLayout.setOnClickListener(v -> {
                if (!AccountSettingsAgeVerificationHelper.canToggleSettingsNow(currentAgeVerificationResult, "privacy_mode")) {
                    showAgeVerificationRestrictionDialog("privacy_mode");
                    return;
                }
                privacyModeCB.setChecked(!privacyModeCB.isChecked());
            });

            privacyPolicyDesc = (TextView) findViewById(R.id.st_enablePrivacyDetail);
            privacyModeCB = (CompoundButton) findViewById(R.id.st_enablePrivacyCheckBox);

            // A direct tap on the checkbox goes around the row's click check, so the gate is
            // repeated here. On refusal the listener is detached while the box is set back, so the
            // revert does not run this code again and the dialog appears once.
            privacyModeListener = (buttonView, isChecked) -> {
                if (applyingVmState) {
                    return;
                }

                if (!AccountSettingsAgeVerificationHelper.canToggleSettingsNow(currentAgeVerificationResult, "privacy_mode")) {
                    privacyModeCB.setOnCheckedChangeListener(null);
                    privacyModeCB.setChecked(!isChecked);
                    if (privacyModeListener != null) {
                        privacyModeCB.setOnCheckedChangeListener(privacyModeListener);
                    }
                    showAgeVerificationRestrictionDialog("privacy_mode");
                    return;
                }

                accountSettingsViewModel.setPrivacyModeEnabled(isChecked);

                if (isChecked) {
                    privacyPolicyDesc.setText(R.string.privacy_policy_desc_selected);
                } else {
                    privacyPolicyDesc.setText(R.string.privacy_policy_desc);
                }
            };

            // The description starts from the layout's checked state. The state observer and
            // updateSettingsUI correct it once a view-model state or age result arrives.
            privacyModeCB.setOnCheckedChangeListener(privacyModeListener);
            if (privacyModeCB.isChecked()) {
                privacyPolicyDesc.setText(R.string.privacy_policy_desc_selected);
            } else {
                privacyPolicyDesc.setText(R.string.privacy_policy_desc);
            }
        }

        RelativeLayout showContactsRelativeLayout = findViewById(R.id.st_showContactsRelativeLayout);
        // Unlike the rows above, this row is shown to business users too, so it is wired in every
        // case.
        showContactsRelativeLayout.setOnClickListener(v -> {
            if (!AccountSettingsAgeVerificationHelper.canToggleSettingsNow(currentAgeVerificationResult, "show_my_contacts")) {
                showAgeVerificationRestrictionDialog("show_my_contacts");
                return;
            }
            showMyContactsCB.setChecked(!showMyContactsCB.isChecked());
        });
        showMyContactsDesc = (TextView) findViewById(R.id.st_enableShowContactsDetail);
        showMyContactsCB = (CompoundButton) findViewById(R.id.st_enableShowContactsCheckBox);
        // Follows the same pattern as the privacy listener: the gate is rechecked, a refusal is
        // reverted with the listener detached, and an accepted change goes to the view model with
        // its description updated.
        showMyContactsListener = (buttonView, isChecked) -> {
            if (applyingVmState) {
                return;
            }

            if (!AccountSettingsAgeVerificationHelper.canToggleSettingsNow(currentAgeVerificationResult, "show_my_contacts")) {
                showMyContactsCB.setOnCheckedChangeListener(null);
                showMyContactsCB.setChecked(!isChecked);
                if (showMyContactsListener != null) {
                    showMyContactsCB.setOnCheckedChangeListener(showMyContactsListener);
                }
                showAgeVerificationRestrictionDialog("show_my_contacts");
                return;
            }

            accountSettingsViewModel.setShowMyContactsEnabled(isChecked);

            if (isChecked) {
                showMyContactsDesc.setText(R.string.show_my_contacts_enabled);
            } else {
                showMyContactsDesc.setText(R.string.show_my_contacts_disabled);
            }
        };
        showMyContactsCB.setOnCheckedChangeListener(showMyContactsListener);
        showMyContactsDesc.setText(showMyContactsCB.isChecked() ?
                R.string.show_my_contacts_enabled : R.string.show_my_contacts_disabled);

        // Runs only after both gated checkboxes, their listeners and descriptions are bound,
        // because updateSettingsUI reads all of them. onResume runs it again.
        checkAgeVerificationAndApplyRestrictions();

        // Keepalive setting
        RelativeLayout keepaliveRelativeLayout = findViewById(R.id.st_keepaliveRelativeLayout);
        // The keepalive row and checkbox are both null-checked, so a layout without them leaves
        // keepaliveCB null, and the observer checks for that.
        if (keepaliveRelativeLayout != null) {
            keepaliveRelativeLayout.setOnClickListener(v -> {
                if (keepaliveCB != null) {
                    keepaliveCB.setChecked(!keepaliveCB.isChecked());
                }
            });

            keepaliveCB = (CompoundButton) findViewById(R.id.st_keepaliveCheckBox);
            if (keepaliveCB != null) {
                // Enabling commits at once. Disabling shows a warning while the box already reads
                // unchecked: confirming commits false, and cancel or back sets the box true, which
                // runs this listener again and commits true.
                keepaliveCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (applyingVmState) {
                        return;
                    }
                    if (isChecked) {
                        accountSettingsViewModel.setKeepaliveEnabled(true);
                    } else {
                        // Show warning dialog when disabling keepalive
                        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
                        warningBuilder.setTitle(R.string.keepalive_disabled_warning_title);
                        warningBuilder.setMessage(R.string.keepalive_disabled_warning_message);
                        warningBuilder.setCancelable(true);
                        warningBuilder.setOnCancelListener(dialog -> keepaliveCB.setChecked(true));
                        warningBuilder.setPositiveButton(R.string.disable, (dialog, which) -> {
                            keepaliveCB.setChecked(false);
                            accountSettingsViewModel.setKeepaliveEnabled(false);
                            dialog.dismiss();
                        });
                        warningBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                            // Revert checkbox to checked state
                            keepaliveCB.setChecked(true);
                            dialog.dismiss();
                        });
                        warningBuilder.show();
                    }
                });
            }
        }

        // For each emitted state, only checkboxes that differ from the state are changed, and both
        // descriptions are always rewritten. The null checks cover rows never bound for business
        // users or missing from the layout. The finally block clears the flag even if a view
        // update throws, so the listeners are not left muted.
        VmStateBinder.bind(this, accountSettingsViewModel.getState(), state -> {
            applyingVmState = true;
            try {
                if (prefetchWifiOnlyCB != null && prefetchWifiOnlyCB.isChecked() != state.getPrefetchWifiOnly()) {
                    prefetchWifiOnlyCB.setChecked(state.getPrefetchWifiOnly());
                }
                if (syncCB != null && syncCB.isChecked() != state.getContactSyncEnabled()) {
                    syncCB.setChecked(state.getContactSyncEnabled());
                }
                if (privacyModeCB != null && privacyModeCB.isChecked() != state.getPrivacyModeEnabled()) {
                    privacyModeCB.setChecked(state.getPrivacyModeEnabled());
                }
                if (privacyPolicyDesc != null) {
                    privacyPolicyDesc.setText(state.getPrivacyModeEnabled()
                            ? R.string.privacy_policy_desc_selected
                            : R.string.privacy_policy_desc);
                }
                if (showMyContactsCB != null && showMyContactsCB.isChecked() != state.getShowMyContactsEnabled()) {
                    showMyContactsCB.setChecked(state.getShowMyContactsEnabled());
                }
                if (showMyContactsDesc != null) {
                    showMyContactsDesc.setText(state.getShowMyContactsEnabled()
                            ? R.string.show_my_contacts_enabled
                            : R.string.show_my_contacts_disabled);
                }
                if (keepaliveCB != null && keepaliveCB.isChecked() != state.getKeepaliveEnabled()) {
                    keepaliveCB.setChecked(state.getKeepaliveEnabled());
                }
            } finally {
                applyingVmState = false;
            }
        });
    }

    /**
     * Maps a checkbox change to the testRevokeSubscription preference. writeBooleanSync runs
     * inside a background job, so the main thread does not wait for the write.
     */
    private void onTestRevokeSubscriptionChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                prefs.writeBooleanSync("testRevokeSubscription", true);
            });
        } else {
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                prefs.writeBooleanSync("testRevokeSubscription", false);
            });
        }
    }

    /**
     * Writes synchronously on the calling thread, unlike the background job in
     * onTestRevokeSubscriptionChanged.
     */
    private void enableTestRevokeSubscription() {
        // write testRevokeSubscription preference to true.
        prefs.writeBooleanSync("testRevokeSubscription", true);
    }

    private void disableTestRevokeSubscription() {
        prefs.writeBooleanSync("testRevokeSubscription", false);
        // write testRevokeSubscription preference to false.
    }

    /**
     * ViewModelProvider returns the instance already stored for this activity when one exists, so
     * the factory runs only when none has been created yet, not on every configuration change.
     */
    private AccountSettingsViewModel createAccountSettingsViewModel() {
        if (settingsDataSourceForTest == null) {
            return new ViewModelProvider(this).get(AccountSettingsViewModel.class);
        }

        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // The requested class is ignored and AccountSettingsViewModel is always built. The
                // unchecked cast holds because only AccountSettingsViewModel.class is ever
                // requested here.
                return (T) new AccountSettingsViewModel(settingsDataSourceForTest);
            }
        }).get(AccountSettingsViewModel.class);
    }

    @Override
    protected String getMixpanelFromProp() {
        return "account_settings";
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int REQUEST_CODE,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(REQUEST_CODE, permissions, grantResults);

        // Only the location request code is handled. An empty grantResults array, as when a
        // request is interrupted, counts as a denial, as does any first result other than granted.
        switch (REQUEST_CODE) {
            case PermUtils.LANVODEX_PERMISSIONS_LOCATION :
                if (ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    LocalNotificationManager.handleLocationPermissionGranted(this);
                else
                    LocalNotificationManager.handleLocationPermissionDenied();
                break;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible, so monitoring resumes after the user comes
        // back from the system settings opened by the location row.
        LocationController.getInstance().setPermissionsAndSettingsFlags();
        LocationController.getInstance().startLocationMonitoring();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The description is rebuilt on each resume from the current permission state, so a
        // permission changed in system settings shows as soon as the user returns.
        RelativeLayout shareLocationRelativeLayout = findViewById(R.id.st_shareLocationRelativeLayout);
        TextView shareLocationDetail  = shareLocationRelativeLayout.findViewById(R.id.st_shareLocationDetail);

        if (PermUtils.isLocationAvailable(LanvodexApplication.getInstance().getApplicationContext())) {
            shareLocationDetail.setText(getString(R.string.location_desc) + " " + getString(R.string.location_on));
        } else {
            shareLocationDetail.setText(getString(R.string.location_desc) + " " + getString(R.string.location_off));
        }

        // Rechecking on resume applies any change to the cached age result that happened while the
        // screen was in the background.
        checkAgeVerificationAndApplyRestrictions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog's window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static void removeMenuItemDivider(ViewGroup container, View menuItem) {
        /**
         * Divider view is the immediate sibling view for the menuItem
         * Hence we can use LinearLayout.indexOfChild to find index of menuItem
         * and remove the divider
         */
        View menuItemDivider = container.getChildAt(container.indexOfChild(menuItem) + 1);
        menuItemDivider.setVisibility(View.GONE);
    }

    private void openManageSubscription()
    {
        // The package name is read on the UI thread. The preference read runs on a background
        // executor, and the activity start is posted back with runOnUiThread.
        final String packageName = getApplicationContext().getPackageName();
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(() -> {
            String purchaseType = LanvodexApplication.getInstance().getPreferences().read("purchaseType", "");
            runOnUiThread(() -> {
                try {
                    // An empty purchaseType opens the store's subscription list for this package.
                    // Otherwise the stored SKU is added so the store can open that subscription
                    // directly.
                    if (purchaseType.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/account/subscriptions?package=" + packageName));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/account/subscriptions?sku=" + purchaseType + "&package=" + packageName));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    PurchaseRepository.showToast("Cant open the browser");
                    ErrorReporter.report(e);
                }
            });
        });
    }

    private void showAccountLogOutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettings.this);
        builder.setTitle(R.string.logout_confirmation_title);
        builder.setMessage(R.string.logout_confirmation_desc);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.logout, (dialog, whichButton) -> {
            // Set before logging out, so onPause passes true to shouldRunExitSideEffect while the
            // screen goes away.
            mainMenuEventFired = true;

            LanvodexApplication.getInstance().trackMixPanelEvent("/logout_request/approve", null);
            if (SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()) {
                JSONObject props = new JSONObject();
                LanvodexApplication.getInstance().trackMixPanelEvent("/okta_logout_click", props);
            }

            // Logout watchdog: if the activity is still alive after the delay,
            // restart at the splash screen so the user reaches the login screen.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    try {
                        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so
                        // back cannot return to this screen. A failed start is swallowed and
                        // finish still runs.
                        startActivity(new Intent(getApplicationContext(), Splash.class)
                                .putExtra("skipSplash", true)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    } catch (Exception e) {
                        // ignore if start fails
                    }
                    finish();
                }
            }, 10000); // 10 seconds

            // The watchdog is posted before this call, so the ten-second fallback is already in
            // place whatever logout does afterwards.
            SSOUtils.INSTANCE.logout(AccountSettings.this);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            LanvodexApplication.getInstance().trackMixPanelEvent("/logout_request/cancel", null);
        });
        builder.show();
    }

    private void showAccountDeleteDialog()
    {
        // No dialog is built here; the DeleteUserAccountSetting activity is simply started.
        Intent intent = new Intent(this, DeleteUserAccountSetting.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK. The conversation is
        // opened with the thread id taken from the result's extras, the source tag and the time of
        // the call.
        if(requestCode == EDIT_PROFILE && resultCode == 1)
        {
            //need to open ConversationDetail activity as profile edited
            Intent cdIntent = new Intent(this, ConversationDetail.class);
            cdIntent.putExtra("thread_id", data.getExtras().getString("thread_id"));
            cdIntent.putExtra("conv_invoked_by", "Edit_Profile");
            cdIntent.putExtra("time_when_invoked", System.currentTimeMillis());
            startActivity(cdIntent);
        }
    }

    private void setupPredictiveBackHandling() {
        // The controller is attached with an empty callback and interception turned off, so the
        // system's back handling proceeds as normal.
        predictiveBack = PredictiveBackController.attach(this, getOnBackPressedDispatcher(), () -> {
        });
        predictiveBack.setIntercepting(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes whether the activity is finishing, whether it is changing configuration, a
        // constant false and mainMenuEventFired. Setting the flag after a true answer means a
        // later pause passes true.
        if (PredictiveBackController.shouldRunExitSideEffect(isFinishing(), isChangingConfigurations(), false,
                mainMenuEventFired)) {
            mainMenuEventFired = true;
            Info.sendBackButtonMainMenuMixpanelEvent();
        }
    }

    /**
     * LoginManager is asked to log out only when a current access token exists.
     */
    public static void logoutOfFacebook() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The flag is set before finish so the onPause that follows sees it. The event
                // records the button as its source.
                mainMenuEventFired = true;
                finish();
                JSONObject props = new JSONObject();
                try {
                    props.put("From", "walky_button");
                } catch (JSONException e) {
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", props);
                break;
        }
        // Returns true for every item, so no item falls through to the superclass handler.
        return true;
    }

    private void checkAgeVerificationAndApplyRestrictions() {
        // Without login credentials nothing is checked, and currentAgeVerificationResult keeps its
        // previous value.
        if (!SessionManager.getInstance().hasLoginCredentials()) {
            return;  // No login credentials, no age verification needed.
        }
        // Use a cached result first, if there is one
        AgeVerificationManager.AgeVerificationResult cachedResult = AgeVerificationManager.getCachedResult();
        // A cached result is applied at once. Otherwise the same sequence runs in the asynchronous
        // callback: store the result, apply restrictions through the helper, mirror them to the
        // view model, then update the views.
        if (cachedResult != null) {
            currentAgeVerificationResult = cachedResult;
            AccountSettingsAgeVerificationHelper.EnforcedRestrictions enforcedRestrictions =
                    AccountSettingsAgeVerificationHelper.applyAgeVerificationRestrictions(this,
                            cachedResult);
            mirrorEnforcedRestrictionsToViewModel(enforcedRestrictions);
            updateSettingsUI(cachedResult);
            return;
        }

        AgeVerificationHelper.checkAgeVerification(this, new Function1<AgeVerificationManager.AgeVerificationResult, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(AgeVerificationManager.AgeVerificationResult result) {
                // Store the current result for later use
                currentAgeVerificationResult = result;
                // Apply restrictions based on the verification result
                AccountSettingsAgeVerificationHelper.EnforcedRestrictions enforcedRestrictions =
                        AccountSettingsAgeVerificationHelper.applyAgeVerificationRestrictions(AccountSettings.this,
                                result);
                mirrorEnforcedRestrictionsToViewModel(enforcedRestrictions);
                // Update the UI
                updateSettingsUI(result);
                return kotlin.Unit.INSTANCE;
            }
        });
    }

    private void mirrorEnforcedRestrictionsToViewModel(AccountSettingsAgeVerificationHelper.EnforcedRestrictions enforcedRestrictions) {
        // A missing restriction set or view model leaves the view model's privacy and contact
        // values unchanged.
        if (enforcedRestrictions == null) {
            return;
        }
        if (accountSettingsViewModel == null) {
            return;
        }
        accountSettingsViewModel.applyAgeVerificationRestriction(
                enforcedRestrictions.getPrivacyModeEnabled(),
                enforcedRestrictions.getShowMyContactsEnabled());
    }

    private void updateSettingsUI(AgeVerificationManager.AgeVerificationResult result) {
        // updateSettingsUI may be called from a callback thread, so all view access is posted to
        // the UI thread.
        String accountStatus = result != null ? result.getStatus().name() : null;

        runOnUiThread(() -> {
            // Enforce toggle restrictions for restricted accounts
            boolean canToggle = AccountSettingsAgeVerificationHelper.canToggleSettings(result);

            // When toggling is not allowed, privacy is forced on for non-business users. The
            // listener is detached during the change because it would otherwise check
            // canToggleSettingsNow, possibly undo the change and show the restriction dialog. When
            // toggling is allowed, nothing is changed.
            if (privacyModeCB != null && !LanvodexApplication.getInstance().isBusinessUser()) {
                if (!canToggle) {
                    // If restricted, privacy must be ON
                    if (!privacyModeCB.isChecked()) {
                        privacyModeCB.setOnCheckedChangeListener(null);
                        privacyModeCB.setChecked(true);  // Forcefully enable privacy mode
                        if (privacyModeListener != null) {
                            privacyModeCB.setOnCheckedChangeListener(privacyModeListener);
                        }
                    }
                    if (privacyPolicyDesc != null) {
                        privacyPolicyDesc.setText(R.string.privacy_policy_desc_selected);
                    }
                }
            }

            // This is not limited to non-business users: while toggling is not allowed, contact
            // visibility is forced off with its listener detached, and its description is set to
            // the disabled text.
            if (showMyContactsCB != null) {
                if (!canToggle) {
                    // If restricted, show contacts must be OFF
                    if (showMyContactsCB.isChecked()) {
                        showMyContactsCB.setOnCheckedChangeListener(null);
                        showMyContactsCB.setChecked(false);  // Forcefully disable contacts
                        if (showMyContactsListener != null) {
                            showMyContactsCB.setOnCheckedChangeListener(showMyContactsListener);
                        }
                    }
                    if (showMyContactsDesc != null) {
                        showMyContactsDesc.setText(R.string.show_my_contacts_disabled);
                    }
                }
            }
        });
    }

    private void showAgeVerificationRestrictionDialog(String setting) {
        // The cached result comes before the field. Either may be null, and the value is passed to
        // the helper unchanged.
        AgeVerificationManager.AgeVerificationResult cachedResult = AgeVerificationManager.getCachedResult();
        AgeVerificationManager.AgeVerificationResult resultToUse = cachedResult != null ?
                cachedResult : currentAgeVerificationResult;
        AgeVerificationRestrictionHelper.showRestrictionDialog(this, resultToUse, setting);
    }

}
