/*
 * Runs the audio settings screen: the recording chirp, volume-down push-to-talk, hold-and-talk,
 * sending audio through a Bluetooth device, noise suppression, custom gain, automatic playback
 * routing, mic routing and the media-session checkbox. Most controls write their change to
 * AudioSettingsViewModel. A VmStateBinder callback writes the model's state back into the views,
 * and it sets applyingVmState while it does so, which makes the listeners return early instead of
 * echoing the change back. Mic routing also keeps its current ordinal in an AtomicInteger that
 * background reads and UI dialogs share; picking LATEST may need a phone-call permission round
 * trip, and a refusal falls back to LEGACY. onResume asks for the phone-state permission first
 * and, on Android S and later, for the Bluetooth connect and scan permissions after it, with each
 * prompt shown at most once per activity instance.
 */
package com.norvibex.lanvodex.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Notification.MediaSessionDeActivationDialog;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PermUtilsKt;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.telephony.PhoneAccountUtils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioSettings extends LanvodexActivity {
    private static final RVLog logger = new RVLog("AudioSettings");
    /**
     * These are assigned during onCreate; noiseCB stays null when the noise-suppression row is
     * hidden, so the binder null-checks it.
     */
    private CompoundButton noiseCB, holdAndTalkCB, inAppChirpToggle, pushToTalkCB;
    /**
     * Assigned in onCreate before the background task that reads it on the UI thread is posted.
     */
    private volatile CompoundButton disableWalkieTalkieCB;
    /**
     * Gain slider whose range 0..8 is set in initCAgc; cAgcValueTv is assigned alongside it and
     * shows the chosen value.
     */
    private SeekBar cAgcSeekbarSB;
    private TextView cAgcValueTv;
    /**
     * Application preferences, read by showTapToTalkDialogIfRequred.
     */
    private PreferencesCache prefs;
    /**
     * Once-per-instance guards, so the educational dialogs are not shown again each time the
     * system permission prompt pauses and resumes the activity.
     */
    private boolean requestedBluetoothPerms = false;
    private boolean requestedPhoneStatePerms = false;
    /**
     * Ordinal into Preferences.MIC_ROUTING_OPTIONS. It is written from a background executor as
     * well as the UI thread, and it is used as the checked index of the routing dialog.
     */
    private final AtomicInteger micRoutingOption  = new AtomicInteger(Preferences.DEFAULT_MIC_CONTROL_OPTION);
    /**
     * Local copy of the "automatic_playback_routing" preference and of the last value chosen here,
     * read by the analytics reporting.
     */
    private final AtomicBoolean isAutomaticPlaybackRoutingAtomicBoolean = new AtomicBoolean(Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING);
    /**
     * Ensures the main-menu exit event goes out at most once; both the up button and onPause set
     * it before or when sending.
     */
    private boolean mainMenuEventFired;
    private PredictiveBackController predictiveBack;
    /**
     * True only while the binder callback pushes view-model state into views; checked-change and
     * seek listeners return early while it is set.
     */
    private boolean applyingVmState;
    private AudioSettingsViewModel audioSettingsViewModel;

    /**
     * When non-null, createAudioSettingsViewModel builds the view model around this data source
     * through a custom factory instead of the default one.
     */
    @VisibleForTesting
    static SettingsDataSource settingsDataSourceForTest = null;

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Mirrors the branch in onCreate: when this returns true, the theme's action bar is set up
        // through setupActionBar; otherwise the layout's Toolbar is installed as the support
        // action bar.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_audio);
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.audio_settings);
        } else {
            // On newer versions, scrim views pad the content under the transparent status, gesture
            // and side bars.
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim)); //set empty view for top padding for transparent view
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim),R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);

            //toolbar work
            Toolbar toolbar = findViewById(R.id.toolbar);
            // Installing the Toolbar is what makes getSupportActionBar return a bar for the up
            // arrow and title.
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.audio_settings);
            }
        }

        // Get prefs and the view model
        prefs = LanvodexApplication.getInstance().getPreferences();
        // Assigned before the listeners and the binder below are wired, because all of them call
        // into the view model.
        audioSettingsViewModel = createAudioSettingsViewModel();

        // Audio Quality Settings tile is always hidden
        View audioQualityRL = findViewById(R.id.st_audioQualityRelativeLayout);
        View audioQualityDivider = findViewById(R.id.st_audioQualityDivider);
        audioQualityRL.setVisibility(View.GONE);
        audioQualityDivider.setVisibility(View.GONE);
        initKyoceraUI();

        // These init calls assign noiseCB, cAgcSeekbarSB and cAgcValueTv, which the binder
        // callback later reads.
        initRadioButtonForSendingAudioUsingBluetoothDevice();
        initMicRouting();
        initNoiseSuppressor();
        initCAgc();
        initAutomaticAudioPlayback();

        // set listeners for recording chirp, push to talk and hold and talk settings
        findViewById(R.id.st_recordingChirpLayout).setOnClickListener(v -> inAppChirpToggle.setChecked(!inAppChirpToggle.isChecked()));
        inAppChirpToggle = findViewById(R.id.st_recordingChirpToggle);
        inAppChirpToggle.setOnCheckedChangeListener((buttonView, isOn) -> {
            // Changes made by the binder are already in the view model and must not be written
            // back.
            if (applyingVmState) return;
            audioSettingsViewModel.setRecordingChirp(isOn);
        });
        findViewById(R.id.st_PushToTalkRelativeLayout).setOnClickListener(v -> pushToTalkCB.setChecked(!pushToTalkCB.isChecked()));
        disableWalkieTalkieCB = findViewById(R.id.st_disableWalkieTalkieCheckBox);
        RelativeLayout disableWalkieTalkieRL = findViewById(R.id.chm_disableWalkieTalkieRL);
        // Reads the media-session state off the UI thread, then applies it on the UI thread. If
        // the checked-change listener below is already attached and the value differs, setChecked
        // fires that listener.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new Runnable() {
            @Override
            public void run() {
                final boolean isMediaSessionOff = Utils.isMdSessionTurnedOff();
                LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (disableWalkieTalkieCB != null && disableWalkieTalkieCB.isShown()) {
                            // Checked means the media session is on, the inverse of
                            // isMdSessionTurnedOff.
                            disableWalkieTalkieCB.setChecked(!isMediaSessionOff);
                        }
                    }
                });
            }
        });
        // This checkbox is not bound to the view model and has no applyingVmState guard. Turning
        // it on starts the media session directly; turning it off only shows the confirmation
        // dialog.
        disableWalkieTalkieCB.setOnCheckedChangeListener((buttonView, isOn) -> {
            if (isOn) {
                // Turning it ON
                Utils.turnOnMediaSession(this);
                AudioPlayerServiceKt.Companion.startMediaSession(LanvodexApplication.getInstance(), false);
            } else {
                // Turning it OFF
                MediaSessionDeActivationDialog dialog = new MediaSessionDeActivationDialog();
                // Cancelling puts the checkbox back to checked, which re-enters this listener with
                // isOn true and turns the media session back on.
                dialog.setNegativeButtonListener((dialog1, which) -> {
                    // Reset the checkbox to ON
                    disableWalkieTalkieCB.setChecked(true);
                    dialog1.dismiss();
                });
                dialog.show(getSupportFragmentManager(), "MediaSessionDeActivationDialog");
            }
        });

        // toggle() flips the state and so fires the listener above.
        disableWalkieTalkieRL.setOnClickListener(v-> disableWalkieTalkieCB.toggle());

        pushToTalkCB = findViewById(R.id.st_pushToTalkCheckBox);
        // The view model receives the new value first, and then an analytics event records it.
        pushToTalkCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (applyingVmState) return;
            audioSettingsViewModel.setVolumeDownPushToTalk(isChecked);

            // Payload is {"PTT_status":"enabled"} or {"PTT_status":"disabled"}; on a JSONException
            // the event is still sent with an empty object.
            JSONObject options = new JSONObject();
            try {
                if (isChecked) {
                    options.put("PTT_status", "enabled");
                } else {
                    options.put("PTT_status", "disabled");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/volume_down_PTT", options);
        });
        holdAndTalkCB = findViewById(R.id.st_holdAndTalkCheckBox);
        // isChecked true means hold-and-talk, false means tap-to-talk.
        holdAndTalkCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isChecked is whether it is hold and talk or not
            if (applyingVmState) return;
            // Uses the stored preference values as they are at click time. For example, with
            // "tap_to_talk_default_forced" true and "hold_and_talk" false, the notice is shown.
            showTapToTalkDialogIfRequred();
            // setTalkButtonState re-sets the checkbox to the value it already has, which does not
            // fire this listener again.
            setTalkButtonState(isChecked);
        });
        findViewById(R.id.chm_voxbutton_layout).setOnClickListener(v->holdAndTalkCB.setChecked(!holdAndTalkCB.isChecked()));

        // Reflect the view-model state into the views; listeners ignore the changes made here.
        VmStateBinder.bind(this, audioSettingsViewModel.getState(), state -> {
            // The finally block clears the flag even if a view update throws, so later user
            // changes are not silently ignored.
            applyingVmState = true;
            try {
                // Each view is touched only when it differs from the state, which keeps views
                // already in sync untouched.
                if (inAppChirpToggle != null && inAppChirpToggle.isChecked() != state.getRecordingChirp()) {
                    inAppChirpToggle.setChecked(state.getRecordingChirp());
                }
                if (pushToTalkCB != null && pushToTalkCB.isChecked() != state.getVolumeDownPushToTalk()) {
                    pushToTalkCB.setChecked(state.getVolumeDownPushToTalk());
                }
                if (holdAndTalkCB != null && holdAndTalkCB.isChecked() != state.getHoldAndTalk()) {
                    holdAndTalkCB.setChecked(state.getHoldAndTalk());
                }
                // No field holds this checkbox, so it is looked up on each state change.
                final CompoundButton sendAudioCb = findViewById(R.id.st_sendAudioUsingBluetoothDeviceCheckBox);
                if (sendAudioCb != null && sendAudioCb.isChecked() != state.getSendAudioViaBluetooth()) {
                    sendAudioCb.setChecked(state.getSendAudioViaBluetooth());
                }
                if (noiseCB != null && noiseCB.isChecked() != state.getNoiseSuppression()) {
                    noiseCB.setChecked(state.getNoiseSuppression());
                }
                // The label is refreshed on every state delivery, even when the slider position
                // already matches.
                if (cAgcSeekbarSB != null) {
                    if (cAgcSeekbarSB.getProgress() != state.getCustomGain()) {
                        cAgcSeekbarSB.setProgress(state.getCustomGain());
                    }
                    cAgcValueTv.setText(getString(R.string.custom_gain_control_user_selected_value,
                            state.getCustomGain()));
                }
                final CompoundButton playbackCb = findViewById(R.id.st_automatic_playback_routingCheckBox);
                if (playbackCb != null && playbackCb.isChecked() != state.getAutomaticPlaybackRouting()) {
                    playbackCb.setChecked(state.getAutomaticPlaybackRouting());
                }
                // Keeps the shared ordinal in step, so the next routing dialog highlights the
                // model's current option.
                micRoutingOption.set(state.getMicRouting());
                applyMicRoutingLabel(state.getMicRouting());
            } finally {
                applyingVmState = false;
            }
        });

        // Attached after the views are wired; the back callback itself does nothing, and onPause
        // handles the exit event.
        setupPredictiveBackHandling();

    }

    // section: opening another activity related functions
    private void openAudioQualitySettings(View view) {
        // Opens the AudioQualitySettings screen.
        Intent i = new Intent(this, AudioQualitySettings.class);
        startActivity(i);
    }

    /**
     * The default provider builds the model normally. With the test data source set, the factory
     * below injects that source instead. In both cases ViewModelProvider returns the instance
     * already kept for this activity if one exists.
     */
    private AudioSettingsViewModel createAudioSettingsViewModel() {
        if (settingsDataSourceForTest == null) {
            return new ViewModelProvider(this).get(AudioSettingsViewModel.class);
        }
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // The factory ignores modelClass and always builds an AudioSettingsViewModel, cast
                // to the requested type.
                return (T) new AudioSettingsViewModel(settingsDataSourceForTest);
            }
        }).get(AudioSettingsViewModel.class);
    }

    /**
     * The ordinal must be a valid index into MIC_ROUTING_OPTIONS.values(); the label is left
     * unchanged when the TextView is absent.
     */
    private void applyMicRoutingLabel(int ordinal) {
        final TextView micRoutingTv = findViewById(R.id.st_automatic_mic_routingTv);
        if (micRoutingTv == null) return;
        final Preferences.MIC_ROUTING_OPTIONS option = Preferences.MIC_ROUTING_OPTIONS.values()[ordinal];
        switch(option) {
            case LEGACY:
                micRoutingTv.setText(R.string.legacy_mic_routing_title);
                break;
            case LATEST:
                micRoutingTv.setText(R.string.latest_mic_routing_title);
                break;
            case DISABLED:
                micRoutingTv.setText(R.string.disabled_mic_routing_title);
                break;
            default:
                break;
        }
    }

    // section: predictive-back handling
    private void setupPredictiveBackHandling() {
        // The callback does not intercept; the exit event is sent from onPause.
        predictiveBack = PredictiveBackController.attach(this, this.getOnBackPressedDispatcher(), () -> { });
        predictiveBack.setIntercepting(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes whether the activity is finishing or changing configuration, no animation, and
        // whether the event already fired. Setting the flag before sending limits the event to one
        // per instance.
        if (PredictiveBackController.shouldRunExitSideEffect(
                isFinishing(), isChangingConfigurations(), /*animating=*/false, mainMenuEventFired)) {
            mainMenuEventFired = true;
            Info.sendBackButtonMainMenuMixpanelEvent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The phone-state prompt takes precedence. While the permission is missing, onResume never
        // reaches the Bluetooth prompt; after the phone-state request, onRequestPermissionsResult
        // chains to it instead.
        if (!PermUtils.isReadPhoneStateAvailable(this)) {
            if (!requestedPhoneStatePerms) {
                requestedPhoneStatePerms = true;
                // Posted rather than shown inline, so the dialog is shown after onResume returns.
                LanvodexApplication.getInstance().runOnUiThread(this::showEducationalDialogForReadingPhoneState);
            }
            return;
        }

        // The Bluetooth connect and scan runtime permissions exist only from Android S onward.
        if (!BuildConfigUtil.Companion.isSOrGreater()) return;

        if (!requestedBluetoothPerms) {
            // Both permissions must be held; missing either one shows the educational dialog once.
            final boolean hasIitPerms = (PermUtils.isBluetoothConnectPermAvailable(this)
                    && PermUtils.isBluetoothScanPermAvailable(this));
            if (!hasIitPerms) {
                requestedBluetoothPerms = true;
                LanvodexApplication.getInstance().runOnUiThread(this::showEducationalDialogForBluetoothConnect);
            }
        }
    }
    // section: bluetooth use related functions
    private void initRadioButtonForSendingAudioUsingBluetoothDevice() {
        final RelativeLayout sendAudioUsingBluetoothRL = findViewById(R.id.chm_sendAudioUsingBluetoothDeviceRL);
        final CompoundButton sendAudioUsingBluetoothCB = findViewById(R.id.st_sendAudioUsingBluetoothDeviceCheckBox);
        // Writes to the view model and logs the choice, unless the change came from the binder.
        sendAudioUsingBluetoothCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (applyingVmState) return;
            audioSettingsViewModel.setSendAudioViaBluetooth(isChecked);
            AudioSettingFirebaseEvents.Companion.setFirebaseEventForSendAudioUsingBluetoothDevice(isChecked);
        });
    }

    /**
     * The positive action requests the phone-state permission and the skip action only dismisses;
     * the lambdas return null to satisfy the Kotlin Unit-returning callbacks.
     */
    private void showEducationalDialogForReadingPhoneState() {
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.read_contact_rationale_title,
                R.string.read_phone_state,
                R.string.skip,
                "audio_setting_read_phone_state_dialog",
                null,
                (dialog, which) -> {
                    PermUtils.requestForPhoneState(AudioSettings.this);
                    return null;
                },
                (dialog, which) -> {
                    dialog.dismiss();
                    return null;
                }
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void showEducationalDialogForBluetoothConnect() {
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.bluetooth_connect_permission_title,
                R.string.bluetooth_connect_permission,
                R.string.skip,
                "audio_setting_bluetooth_connect_dialog",
                null,
                (dialog, which) -> {
                    // Requests only what is missing: both permissions together, connect alone, or
                    // scan alone. If both are already held, the dialog is just dismissed.
                    if (!PermUtils.isBluetoothConnectPermAvailable(AudioSettings.this) &&
                            !PermUtils.isBluetoothScanPermAvailable(AudioSettings.this)) {
                        PermUtils.requestForBluetoothPerms(AudioSettings.this);
                    } else if (!PermUtils.isBluetoothConnectPermAvailable(AudioSettings.this)) {
                        PermUtils.requestForBluetoothConnect(AudioSettings.this);
                    } else if (!PermUtils.isBluetoothScanPermAvailable(AudioSettings.this)) {
                        PermUtils.requestForBluetoothScan(AudioSettings.this);
                    } else {
                        dialog.dismiss();
                    }
                    return null;
                },
                (dialog, which) -> {
                    dialog.dismiss();
                    return null;
                }
        );
    }

    /**
     * Mic routing is offered only on Android P and later; below that the whole row is hidden.
     */
    private void initMicRouting() {
        //hide micRouting on android less than Pi
        if (BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
            TextView tv = (TextView) findViewById(R.id.st_automatic_mic_routingTv);
            TextView micRoutingDesc = findViewById(R.id.st_automatic_mic_routing_desc);
            TextView micRoutingText = findViewById(R.id.st_automatic_mic_routing_text);
            // Each of the three views builds a fresh listener per click; the listener keeps no
            // state of its own.
            tv.setOnClickListener(v -> new MicRoutingAudioSettingClickListener().onClick(v));
            micRoutingDesc.setOnClickListener(v -> new MicRoutingAudioSettingClickListener().onClick(v));
            micRoutingText.setOnClickListener(v -> new MicRoutingAudioSettingClickListener().onClick(v));
        } else {
            View view = findViewById(R.id.st_automatic_mic_routing);
            if (null != view) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private class MicRoutingAudioSettingClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Reads the stored option on a background thread, then builds the dialog on the UI
            // thread using the value just stored in micRoutingOption.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(()->{
                PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
                if (null != prefs) {
                    // Key "audio_mic_routing", the same key handleLegacyMicControl writes.
                    int option = prefs.readInt("audio_mic_routing", Preferences.DEFAULT_MIC_CONTROL_OPTION);
                    micRoutingOption.set(option);

                    LanvodexApplication.getInstance().runOnUiThread(() ->{
                        MicRoutingOptionsDialogAdapter adapter = new MicRoutingOptionsDialogAdapter(v.getContext(),micRoutingOption.get());
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(R.string.automatic_mic_routing)
                                .setSingleChoiceItems(adapter,
                                        micRoutingOption.get(),
                                        new MicRoutingDialogClickListener());
                        AlertDialog alert = builder.create();
                        alert.show();
                    });
                }
            });
        }
    }

    /**
     * Applies the option picked in the routing dialog, then records it and closes the dialog.
     */
    private class MicRoutingDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking the already-selected option returns before dismiss, leaving the dialog open.
            if (which == micRoutingOption.get()) return;

            final Preferences.MIC_ROUTING_OPTIONS option = Preferences.MIC_ROUTING_OPTIONS.values()[which];
            switch(option) {
                case LEGACY:
                    handleLegacyMicControl();
                    break;
                case LATEST:
                    // LATEST needs the phone-call permission. If it is missing, a request is made,
                    // and onRequestPermissionsResult later applies LATEST or falls back to LEGACY.
                    if (PermUtils.isPhoneCallPermissionAvailable(AudioSettings.this)) {
                        handleLatestMicControl();
                    } else {
                        PermUtils.requestForPhoneCallPermission(AudioSettings.this);
                    }
                    break;
                case DISABLED:
                    disableMicControl();
                    break;
                default:
                    break;
            }
            // Records micRoutingOption after the handler ran; when a permission request was made
            // instead, this is still the previous option.
            AudioSettingFirebaseEvents.Companion.setFirebaseEventForMicRouting(micRoutingOption.get());
            dialog.dismiss();
        }
    }

    /**
     * Unlike the other two handlers here, this one writes the option to preferences itself. It
     * then tears down the Bluetooth SCO link, the incoming-call registration and the playback and
     * record sessions.
     */
    private void handleLegacyMicControl() {
        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (null == prefs) {
            ErrorReporter.report(new Throwable("handleLegacyMicControl: Empty Prefs"));
            return;
        }
        final TextView micRoutingTv = (TextView) findViewById(R.id.st_automatic_mic_routingTv);
        if (null != micRoutingTv) {
            micRoutingTv.setText(R.string.legacy_mic_routing_title);
        }
        prefs.writeInt("audio_mic_routing", Preferences.MIC_ROUTING_OPTIONS.LEGACY.ordinal());
        micRoutingOption.set(Preferences.MIC_ROUTING_OPTIONS.LEGACY.ordinal());
        audioSettingsViewModel.onMicRoutingChanged(Preferences.MIC_ROUTING_OPTIONS.LEGACY.ordinal());
        AudioUtils.getInstance().stopBluetoothAudioScoConnection();

        PhoneAccountUtils.Companion.removeUserIdForIncomingPhoneCall(LanvodexApplication.getContext());

        AudioUtils.getInstance().destroyPlaybackSession();
        AudioUtils.getInstance().destroyRecordSession();
        LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_record_legacy", new JSONObject());
    }

    /**
     * Sets micRoutingOption before autoDisablePlaybackRouting. That way the playback checkbox
     * listener, seeing LATEST selected, skips its own changePlaybackRouting, and playback routing
     * is turned off exactly once by the explicit call.
     */
    private void handleLatestMicControl() {
        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (null == prefs) {
            ErrorReporter.report(new Throwable("handleLegacyMicControl: Empty Prefs"));
            return;
        }
        final TextView micRoutingTv = (TextView) findViewById(R.id.st_automatic_mic_routingTv);
        if (null != micRoutingTv) {
            micRoutingTv.setText(R.string.latest_mic_routing_title);
        }
        micRoutingOption.set(Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal());
        audioSettingsViewModel.onMicRoutingChanged(Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal());
        autoDisablePlaybackRouting();
        AudioUtils.handleLatestMicControl();
        LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_record_latest", new JSONObject());
    }

    private boolean isLatestMicRoutingSelected() {
        // Compares against the shared ordinal, so it reflects the most recent selection from any
        // thread.
        return micRoutingOption.get() == Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal();
    }

    /**
     * Updates the label, the shared ordinal and the view model, then hands the actual change to
     * AudioUtils.
     */
    private void disableMicControl() {
        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (null == prefs) {
            ErrorReporter.report(new Throwable("handleLegacyMicControl: Empty Prefs"));
            return;
        }
        final TextView micRoutingTv = (TextView) findViewById(R.id.st_automatic_mic_routingTv);
        if (null != micRoutingTv) {
            micRoutingTv.setText(R.string.disabled_mic_routing_title);
        }
        micRoutingOption.set(Preferences.MIC_ROUTING_OPTIONS.DISABLED.ordinal());
        audioSettingsViewModel.onMicRoutingChanged(Preferences.MIC_ROUTING_OPTIONS.DISABLED.ordinal());
        AudioUtils.disableMicControl();
        LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_record_disabled", new JSONObject());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Result of the phone-call request made when LATEST was picked. Only the case where the
        // first four results are all granted switches to LATEST; any other result shows a toast
        // and applies LEGACY.
        if (requestCode == PermUtils.LANVODEX_PERMISSIONS_CALL_PHONE) {
            if (ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED
                && grantResults[3] == PackageManager.PERMISSION_GRANTED
            ) {
                handleLatestMicControl();
            } else {
                Toast.makeText(this, R.string.allow_phone_access_desc, Toast.LENGTH_LONG).show();
                handleLegacyMicControl();
            }
            return;
        }

        // After the phone-state answer, Android S and later chains to the Bluetooth educational
        // dialog, once per instance and only if either Bluetooth permission is missing.
        if (requestCode == PermUtils.LANVODEX_PERMISSIONS_PHONE_STATE) {
            final int returnVal = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
            if (BuildConfigUtil.Companion.isSOrGreater()) {
                if (!requestedBluetoothPerms) {
                    final boolean hasIitPerms = (PermUtils.isBluetoothConnectPermAvailable(this)
                            && PermUtils.isBluetoothScanPermAvailable(this));
                    if (!hasIitPerms) {
                        requestedBluetoothPerms = true;
                        LanvodexApplication.getInstance().runOnUiThread(this::showEducationalDialogForBluetoothConnect);
                        return;
                    }
                }

            }
        } else if (requestCode == PermUtils.LANVODEX_PERMISSIONS_BLUETOOTH_ALL ||
                requestCode == PermUtils.LANVODEX_PERMISSIONS_BLUETOOTH_CONNECT ||
                requestCode == PermUtils.LANVODEX_PERMISSIONS_BLUETOOTH_SCAN) {
            final int returnVal = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
            return;
        }
    }

    // section: noisesuppressor related functions
    private void initNoiseSuppressor() {
        final RelativeLayout noiseRL = (RelativeLayout) findViewById(R.id.st_noiseRelativeLayout);

        // On versions where this check fails, or when the device offers no noise suppression, the
        // row is hidden and noiseCB stays null.
        if (BuildConfigUtil.Companion.isAndroidVersionGreaterThan11()) {
            if (!AudioUtils.getInstance().isNoiseSuppressionAvailable()) {
                noiseRL.setVisibility(View.GONE);
                return;
            }

            noiseCB = findViewById(R.id.st_noiseCheckBox);
            // A row click toggles the checkbox only while it is enabled.
            noiseRL.setOnClickListener(v -> {if (noiseCB.isEnabled()) noiseCB.setChecked(!noiseCB.isChecked());});
            noiseCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (applyingVmState) return;
                audioSettingsViewModel.setNoiseSuppression(isChecked);
                AudioSettingFirebaseEvents.Companion.setFirebaseEventForNoiseSuppression(isChecked);
            });
        } else {
            if (noiseRL != null) {
                noiseRL.setVisibility(View.GONE);
            }
        }
    }

    // section: c_agc related functions
    private void initCAgc() {
        final TextView micGainLabelTV = (TextView) findViewById(R.id.st_c_agc);
        final TextView micGainDescTV = (TextView) findViewById(R.id.st_c_agcDesc);
        cAgcValueTv = (TextView) findViewById(R.id.st_c_agcTv);
        cAgcSeekbarSB = (SeekBar) findViewById(R.id.st_c_agcSeekbar);
        // The gain range is 0..8. Dragging to 5 shows 5 in the label and passes 5 to setCustomGain
        // and the analytics event.
        final int MAX_VALUE = 8;
        cAgcSeekbarSB.setMax(MAX_VALUE);
        cAgcSeekbarSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Binder-driven progress changes skip this path; the binder updates the label
                // itself.
                if (applyingVmState) return;
                cAgcValueTv.setText(getString(R.string.custom_gain_control_user_selected_value, progress));
                audioSettingsViewModel.setCustomGain(progress);
                AudioSettingFirebaseEvents.Companion.setFirebaseEventForGainControl(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //NA
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //NA
            }
        });
        // Tapping the gain title or its description shows or hides the slider.
        micGainLabelTV.setOnClickListener( micGainTV -> setSeekBarVisibility());
        micGainDescTV.setOnClickListener(micGainDesc -> setSeekBarVisibility());
    }

    //section: automatic playback settings
    private void initAutomaticAudioPlayback(){
        // Reads the saved playback-routing preference on a background executor and reports it. The
        // prefix "/blt_audio_playback_saved_" plus enabled or disabled mirrors the value, with
        // {"Automatic_Playback_Routing": value} as the payload. If prefs is null, the default from
        // the field's initializer is reported.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(() ->{
            final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
            if (null != prefs) {
                final boolean isAutoPlayBack = prefs.readBoolean("automatic_playback_routing", Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING);
                isAutomaticPlaybackRoutingAtomicBoolean.set(isAutoPlayBack);
            }
            JSONObject mixpanelObject = new JSONObject();
            try {
                mixpanelObject.put("Automatic_Playback_Routing", isAutomaticPlaybackRoutingAtomicBoolean.get());
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
            if (isAutomaticPlaybackRoutingAtomicBoolean.get()) {
                LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_playback_saved_enabled", mixpanelObject);
            } else {
                LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_playback_saved_disabled", mixpanelObject);
            }
        });
        // The listener is attached at once, without waiting for the background read above.
        setPlaybackRoutingListener();
    }

    private void setPlaybackRoutingListener(){
        CompoundButton  checkBox_playback_routing = (CompoundButton) findViewById(R.id.st_automatic_playback_routingCheckBox);
        if (null != checkBox_playback_routing) {
            checkBox_playback_routing.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (applyingVmState) return;
                // While LATEST mic routing is selected, toggling the checkbox changes no routing
                // state; only the analytics event is sent.
                if (!isLatestMicRoutingSelected()) {
                    changePlaybackRouting(isChecked);
                }

                //mixpanel events
                if (isChecked) {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_playback_enabled", new JSONObject());
                } else {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_playback_disabled", new JSONObject());
                }
            });
        }
    }

    /**
     * Called when LATEST is chosen. Unchecking the box fires its listener, which skips the routing
     * change because LATEST is already set, so the explicit call below performs it.
     */
    private void autoDisablePlaybackRouting() {
         CompoundButton  checkBox_playback_routing = (CompoundButton) findViewById(R.id.st_automatic_playback_routingCheckBox);
        if (null != checkBox_playback_routing) {
            checkBox_playback_routing.setChecked(false);
        }
        changePlaybackRouting(false);
    }

    /**
     * Keeps the local copy and the view model in step, then logs the value just stored.
     */
    private void changePlaybackRouting(boolean state) {
        isAutomaticPlaybackRoutingAtomicBoolean.set(state);
        audioSettingsViewModel.setAutomaticPlaybackRouting(state);
        AudioSettingFirebaseEvents.Companion.setFirebaseEventForPlaybackControl(this.isAutomaticPlaybackRoutingAtomicBoolean.get());
    }

    /**
     * Toggles the slider between VISIBLE and GONE; any other visibility counts as shown and is
     * hidden.
     */
    private void setSeekBarVisibility() {
        if (cAgcSeekbarSB.getVisibility() == View.GONE) {
            cAgcSeekbarSB.setVisibility(View.VISIBLE);
        } else {
            cAgcSeekbarSB.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the mode to the view model first; re-checking the box is a no-op when it already
     * matches.
     */
    private void setTalkButtonState(boolean isHoldAndTalk) {
        audioSettingsViewModel.setHoldAndTalk(isHoldAndTalk);
        holdAndTalkCB.setChecked(isHoldAndTalk);
    }

    private void showTapToTalkDialogIfRequred() {
        // Shows the notice only when tap-to-talk was forced and the stored "hold_and_talk" is
        // false; a missing "hold_and_talk" counts as true.
        if(prefs.readBoolean("tap_to_talk_default_forced", false)
                && !prefs.readBoolean("hold_and_talk", true)){
            // Showing the alert
            AlertDialog.Builder builder = new AlertDialog.Builder(AudioSettings.this);
            builder.setMessage(R.string.tap_to_talk_forced_settings)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and sends the main-menu event with "From":
        // "walky_button". The method returns true for every item, including ones it does not
        // handle.
        switch (item.getItemId()){
            case android.R.id.home:
                // Set mainMenuEventFired=true so onPause doesn't send the exit event again.
                mainMenuEventFired = true;
                finish();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("From", "walky_button");
                } catch (JSONException e) {}
                LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", jsonObject);
        }
        return true;
    }

    private void initKyoceraUI() {
    }
}
