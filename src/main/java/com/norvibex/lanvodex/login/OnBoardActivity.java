/*
 * Walks a new user through granting notification (Android 13 and later), contacts, audio recording
 * and phone-state permissions one at a time, usually with an explanatory dialog before the system
 * prompt. The Next button starts the chain in startOnboardFlow, which picks the first missing
 * permission. Each dialog answer, or each result arriving in onRequestPermissionsResult, then
 * moves to the next step, and the chain ends in onFlowComplete. That method posts a reminder
 * notification if any of the four permissions is still missing and then closes the activity.
 * Refusing notifications or contacts sets the "welcome_page_shown" preference, and granting
 * contacts starts a contact fetch whose callback schedules a periodic address-book upload.
 */
package com.norvibex.lanvodex.login;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.ContactJobResult;
import com.norvibex.lanvodex.contacts.ContactsComponent;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ContactsHandlerInterface;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class OnBoardActivity extends LanvodexActivity implements OnBoardingListener {

    /**
     * Runs the permission chain first, then records the "Get_Started_Next_Click" analytics event
     * with no properties.
     */
    private final View.OnClickListener mNextClickListenerFirst =  v -> {
        startOnboardFlow();
        LanvodexApplication.getInstance().trackMixPanelEvent(
                "Get_Started_Next_Click", null
        );
    };

    /**
     * Steps are checked in a fixed order: post notifications (only on Android 13 and later),
     * contacts, audio recording, then phone state. If all four are already granted, it goes
     * straight to completion. Audio recording is requested with no explanatory dialog. The final
     * else is reached only after the earlier checks pass, so phone state is the one left. An
     * IllegalStateException from the checks or dialogs is reported and printed, and the activity
     * stays open.
     */
    @UiThread
    private void startOnboardFlow() {
        try {
            if (areRequiredPermsGranted()) {
                this.onFlowComplete();
            } else if (BuildConfigUtil.Companion.isTiramasuOrGreater() && !isNotificationPostPermGranted()) {
                showEducationalDialogForNotificationPost();
            } else if (!isReadContactPermsGranted()) {
                showEducationalDialogForReadingContact();
            } else if (!isRecordAudioPermGranted()) {
                requestRecordAudioPerms();
            } else {
                showEducationalDialogForReadingPhoneState();
            }
        } catch (IllegalStateException ex) {
            ErrorReporter.report(ex);
            UtilsTrace.printStackTrace(ex);
        }
    }

    /**
     * OK launches the first-try system request for contacts. Skip takes the denied path, which
     * marks the welcome page as shown and moves on to audio or phone state. Each choice also logs
     * which button was pressed.
     */
    private void showEducationalDialogForReadingContact() {
        Utils.showAlertDialog(this,
                R.string.read_contact_rationale_title,
                R.string.read_contact_rationale,
                (dialog, which) -> {
                    requestContactsPermStep1();
                    Utils.trackContactsDialogMixpanelEvent(
                            "onboard_read_contacts_dialog",
                            "ok"
                    );
                },
                (dialog, which) -> {
                    takeContactsPermDeniedAction();
                    Utils.trackContactsDialogMixpanelEvent(
                            "onboard_read_contacts_dialog",
                            "cancel"
                    );
                },
                R.string.skip);
    }

    /**
     * OK checks the permission again and completes at once if it is now available. Otherwise it
     * launches the system request, whose answer returns through onRequestPermissionsResult. Skip
     * goes to takeNotificationPermDeniedAction, which continues to the contacts dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void showEducationalDialogForNotificationPost() {
        DialogInterface.OnClickListener okListener = (dialog, which) -> {
            if (PermUtils.isPostNotificationPermAvailable(this)) {
                onFlowComplete();
            } else {
                requestNotificationPostPermission();
            }
            Utils.trackContactsDialogMixpanelEvent(
                    "onboard_notification_post_dialog",
                    "ok"
            );
        };
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
            takeNotificationPermDeniedAction();
            Utils.trackContactsDialogMixpanelEvent(
                    "onboard_notification_post_dialog",
                    "cancel"
            );
        };
        // Records that onboarding asked for the notification permission, whatever the user
        // answers. The synchronous write runs on a background executor rather than on the UI
        // thread, and it is skipped while preferences are null.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
            if (preferences != null) {
                preferences.writeBooleanSync("is_notification_permission_requested_onboard", true);
            }
        });
        Utils.showAlertDialog(this,
                R.string.notification_post_permission_title,
                R.string.notification_post_permission,
                okListener,
                cancelListener,
                R.string.skip);
    }

    /**
     * Reuses the contacts rationale title. Both Skip and OK with the permission already present
     * end the flow, and unlike the contacts and notification refusals, skipping here changes no
     * preference.
     */
    private void showEducationalDialogForReadingPhoneState() {
        DialogInterface.OnClickListener okListener = (dialog, which) -> {
            if (PermUtils.isReadPhoneStateAvailable(this)) {
                onFlowComplete();
            } else {
                requestReadPhoneStatePermission();
            }
            Utils.trackContactsDialogMixpanelEvent(
                    "chat_list_read_phone_state_dialog",
                    "ok"
            );
        };
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
            onFlowComplete();
            Utils.trackContactsDialogMixpanelEvent(
                    "chat_list_read_phone_state_dialog",
                    "cancel"
            );
        };
        // Same bookkeeping as the notification dialog, under the phone-permission key and on a
        // background executor.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
            if (preferences != null) {
                preferences.writeBooleanSync("is_phone_permission_requested_onboard", true);
            }
        });
        Utils.showAlertDialog(this,
                R.string.read_contact_rationale_title,
                R.string.read_phone_state,
                okListener,
                cancelListener,
                R.string.skip);
    }

    @UiThread
    private void requestReadPhoneStatePermission() {
        PermUtils.requestForPhoneState(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @UiThread
    private void requestNotificationPostPermission() {
        PermUtils.requestForNotificationPost(this);
    }

    @UiThread
    private void requestRecordAudioPerms() {
        PermUtils.requestForAudio(this);
    }

    /**
     * Used only by the exception handler in onCreate.
     */
    private static final RVLog logger = new RVLog("OnBoard");

    /**
     * The four-permission check decides only whether the reminder notification with the
     * many_perm_required text is posted. onCompletion runs after the try in every case, so an
     * IllegalStateException there is reported and the activity still closes.
     */
    private void onFlowComplete() {
        try {
            if (!PermUtils.areAllPermsGranted(this,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE)) {
                LocalNotificationManager.getInstance().requestPermNotif(getString(R.string.many_perm_required));
            }
        } catch (IllegalStateException ex) {
            ErrorReporter.report(ex);
        }
        onCompletion();
    }

    /**
     * If the layout has no Next button, nothing starts the chain apart from the all-granted check
     * in onCreate.
     */
    private void setupUI() {
        Button nextButtonFirst =  findViewById(R.id.next);
        if (nextButtonFirst != null) {
            nextButtonFirst.setOnClickListener(mNextClickListenerFirst);
        }
    }

    @Override
    public String getMixpanelFromProp() {
        return "onboard";
    }

    /**
     * Closing the activity is how every call to onFlowComplete leaves onboarding.
     */
    @Override
    public void onCompletion() {
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.on_board);
        applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
        applyBottomScrim(findViewById(R.id.cdl_gesture_bar_scrim));
        Toolbar toolbar = findViewById(R.id.onboard_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }
        // When everything is already granted at launch, finish() is called here. The rest of
        // onCreate still runs in the same call, including the analytics event and the button
        // binding.
        try {
            if (areRequiredPermsGranted()) {
                this.onFlowComplete();
            }
        } catch (IllegalStateException ex) {
            Utils.handleException(logger, ex);
        }
        LanvodexApplication.getInstance().trackMixPanelEvent(
                "Get_Started",null);
        setupUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        insertSystemGestureInsets();
    }

    @UiThread
    private boolean areRequiredPermsGranted() {
        return PermUtils.areAllPermsGranted(this,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE
        );
    }

    @UiThread
    private boolean isReadContactPermsGranted() {
        return PermUtils.areAllPermsGranted(this,
                Manifest.permission.READ_CONTACTS
        );
    }

    @UiThread
    private boolean isRecordAudioPermGranted() {
        return PermUtils.areAllPermsGranted(this,
                Manifest.permission.RECORD_AUDIO
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @UiThread
    private boolean isNotificationPostPermGranted() {
        return PermUtils.areAllPermsGranted(this,
                Manifest.permission.POST_NOTIFICATIONS
        );
    }
    /**
     * Also reached from the are-you-sure dialog's OK, so asking again after that confirmation goes
     * through the first-try request.
     */
    @UiThread
    private void requestContactsPermStep1() {
        PermUtils.requestForContactsOnBoardFirstTry(this);
    }

    @UiThread
    private void requestContactsPermStep2() {
        PermUtils.requestForContactsOnBoardSecondTry(this);
    }

    /**
     * Routes each system permission answer to the next onboarding step, keyed by the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers empty arrays when the request interaction is interrupted. For either
        // contacts code the welcome page is first marked as shown, and then the flow completes for
        // any code. The early return keeps grantResults[0] below from being read on an empty
        // array.
        if (ArrayUtils.isEmpty(permissions) || ArrayUtils.isEmpty(grantResults)) {
            if (requestCode == PermUtils.LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1
                    || requestCode == PermUtils.LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2) {
                disableNuxFlow();
            }
            onFlowComplete();
            return;
        }
        switch (requestCode) {
            // Whether granted or not, the audio player service is started. Phone state comes next
            // unless it is already available.
            case PermUtils.LANVODEX_PERMISSIONS_AUDIO:
                AudioPlayerServiceKt.Companion.startService(
                        this,
                        AudioUtils.buildStartAudioPlayerServiceIntent(this)
                );
                if (PermUtils.isReadPhoneStateAvailable(this)) {
                    onFlowComplete();
                } else {
                    showEducationalDialogForReadingPhoneState();
                }
                break;
            // Only grantResults[0] is read, so this request is expected to carry contacts alone.
            // Granted starts the fetch and the audio step, and denied takes the skip path.
            case PermUtils.LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeContactsPermGrantedAction();
                } else {
                    takeContactsPermDeniedAction();
                }
                break;
            // A denial on the second attempt shows the are-you-sure dialog. That dialog's OK goes
            // back to the first-try request.
            case PermUtils.LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeContactsPermGrantedAction();
                } else {
                    showAreYouSureDialog();
                }
                break;
            // Phone state is the last step, so any answer ends the flow.
            case PermUtils.LANVODEX_PERMISSIONS_PHONE_STATE:
                onFlowComplete();
                break;
            // After the notification answer, contacts come next unless they are already granted.
            // In that case the flow completes here without asking for audio or phone state.
            case PermUtils.LANVODEX_PERMISSIONS_NOTIFICATION:
                if (PermUtils.isReadContactsPermAvailable(this)) {
                    onFlowComplete();
                } else {
                    showEducationalDialogForReadingContact();
                }
                break;
            // Other request codes are left to the superclass call above.
            default:
        }
    }

    /**
     * The contact fetch reports through its callback. The audio request is made right away and
     * does not wait for the fetch.
     */
    @UiThread
    private void takeContactsPermGrantedAction() {
        ContactsController.getInstance().fetchPhoneContactList(
                new UploadAddressBookCallback());
        requestRecordAudioPerms();
    }

    /**
     * OK launches the second-try contacts request, whose denial leads to the are-you-sure dialog.
     * Skip takes the denied path.
     */
    @UiThread
    private void showFindFriendsDialog() {
        Utils.showAlertDialog(this,
                R.string.allow_contacts_access_title,
                R.string.allow_contacts_access_desc,
                (dialog, which) -> {
                    requestContactsPermStep2();
                    Utils.trackContactsDialogMixpanelEvent(
                            "onboard_find_friends_dialog",
                            "ok"
                    );
                },
                (dialog, which) -> {
                    takeContactsPermDeniedAction();
                    Utils.trackContactsDialogMixpanelEvent(
                            "onboard_find_friends_dialog",
                            "cancel"
                    );
                },
                R.string.skip);
    }

    /**
     * Called on each contacts or notification refusal and on an empty answer to a contacts
     * request.
     */
    private void disableNuxFlow() {
        LanvodexApplication.getInstance().
                getPreferences().
                writeBoolean("welcome_page_shown",true);
    }
    /**
     * OK asks again through the first-try request. The negative button has its own label and takes
     * the denied path.
     */
    @UiThread
    private void showAreYouSureDialog() {
        Utils.showAlertDialog(this,
                R.string.are_you_sure_confirmation_title,
                R.string.onboard_are_you_sure_msg,
                (dialog, which) -> {
                    requestContactsPermStep1();
                    Utils.trackContactsDialogMixpanelEvent(
                            "onboard_are_you_sure_dialog",
                            "ok"
                    );
                },
                (dialog, which) -> {
                    takeContactsPermDeniedAction();
                    Utils.trackContactsDialogMixpanelEvent(
                            "onboard_are_you_sure_dialog",
                            "cancel"
                    );
                },
                R.string.onboard_are_you_sure_neg_button);
    }

    /**
     * Marks the welcome page as shown, then picks the next step. If audio is missing it is
     * requested. If audio is present but phone state is missing, the phone dialog is shown. If
     * both are present, the flow completes.
     */
    @UiThread
    private void takeContactsPermDeniedAction() {
        disableNuxFlow();
        if (PermUtils.isRecordAudioAvailable(this)) {
            if (PermUtils.isReadPhoneStateAvailable(this)) {
                onFlowComplete();
            } else {
                showEducationalDialogForReadingPhoneState();
            }
        } else {
            requestRecordAudioPerms();
        }
    }

    /**
     * Goes on to the contacts dialog without checking whether contacts are already granted.
     */
    @UiThread
    private void takeNotificationPermDeniedAction() {
        disableNuxFlow();
        showEducationalDialogForReadingContact();
    }

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return false;
    }

    /**
     * Being a static nested class, it holds no reference to the activity, which may already be
     * closed by the time contacts load.
     */
    private static class UploadAddressBookCallback implements ContactsController.ContactsRetrievalCallback {

        @Override
        public void initData(Collection<?> contactList, Map<String, Integer> contactIndex) {
            try {
                ContactsComponent contactsComponent = Utils.contactsComponent;
                ContactJobResult result = contactsComponent.getContactsHandlerImpl()
                        .initPeriodicPhoneBookUpload(LanvodexApplication.getContext());
                contactsComponent.getContactsHandlerImpl()
                        .trackJobStatus(
                                result,
                                ContactsHandlerInterface.firebaseEventInitiatorValues.ONBOARD.value,
                                UnitTestableUtils.JobTypes.PERIODIC.getValue());
            } catch (Exception ignore) {
            }
        }

        /**
         * When no contacts are found, no upload is scheduled.
         */
        @Override
        public void onEmptyResults() {
        }
    }

}
