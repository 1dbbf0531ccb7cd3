/*
 * Shared lifecycle and UI helpers that activities call from their own callbacks. onCreate starts
 * the recording and audio player services, onResume and onPause move the application's
 * visible-activity count, and onStart and onStop subscribe and unsubscribe the activity's
 * native-message observer for the same eight message names. Deliveries of those messages reach
 * handleMessage, which works on the UI thread and turns each one into a dialog, a logout, a
 * volume-stream change, a notification cancel or a navigation. An in-app toast posts
 * "handle_inapp_notif" when tapped, which handleMessage then routes to the main activity. The
 * remaining helpers handle push-to-talk keys, themes, the action bar, the upgrade dialog and
 * activity liveness checks.
 */
package com.norvibex.lanvodex.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.IntentConstants;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.InAppNotification;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.login.SSOUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils {
    static RVLog logger = new RVLog("ActivityUtils");

    /**
     * Static, so one flag is shared by every activity; it is set on the first key down of a
     * push-to-talk press and cleared on the release, so key repeats while the key is held do not
     * start another recording.
     */
    static boolean isVolumeButtonPressed;
    //Alert dialog to inform the user that he/she will now be
    //using the Bluetooth head gear
    private static AlertDialog btDialog;
    /**
     * Called from an activity's onCreate: the application runs its own create handling first, then
     * the recording service and the audio player service are started through the same start
     * helper.
     */
    public static void onCreate(Context ctx) {
        LanvodexApplication.getInstance().handleOnCreate();

        AudioPlayerServiceKt.Companion.startService(
                ctx,
                AudioUtils.buildIntentToStartRecordService()
        );

        AudioPlayerServiceKt.Companion.startService(
                ctx,
                AudioUtils.buildStartAudioPlayerServiceIntent(ctx)
        );
    }

    /**
     * Pairs with onResume: each call takes back the increment made there, so the application's
     * visible-activity count stays balanced only if an activity calls both.
     */
    public static void onPause() {
        LanvodexApplication.getInstance().decrementVisibleActivities();
    }

    public static void onResume() {
        // The shared date formatter's timezone is refreshed on every resume, before the activity
        // counts as visible again.
        Utils.refreshDateFormatterTimezone();
        LanvodexApplication.getInstance().incrementVisibleActivities();
    }

    public static void onDestroy() {
    }

    /**
     * Disabling applies at once on the calling thread. Enabling reads both preferences (each
     * defaults to true) on a low-priority background executor and applies them later on the UI
     * thread, so an enable call returns before anything has changed.
     */
    public static void toggleInAppNotifications(final boolean enable) {
        if (!enable) {
            LocalNotificationManager.getInstance().displayInAppNotification(false);
            LocalNotificationManager.getInstance().setInAppNotificationSound(false);
            return;
        }
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(
                () -> {
                    PreferencesCache pc = LanvodexApplication.getInstance().getPreferences();
                    // With no preferences cache available, nothing is applied and the previous
                    // in-app notification settings stay as they were.
                    if(pc != null) {
                        final boolean displayInApp = pc.readBoolean("notif_display_inapp", true);
                        final boolean playInAppSound = pc.readBoolean("notif_inapp", true);
                        LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LocalNotificationManager.getInstance().displayInAppNotification(displayInApp);
                                LocalNotificationManager.getInstance().setInAppNotificationSound(playInAppSound);
                            }
                        });
                    }
                }
        );

    }

    /**
     * Must be paired with onStop and the same observer: the eight names registered here with true
     * are unregistered there with false. The observer is also expected to be an Activity, because
     * the volume-stream job casts it.
     */
    public static void onStart(NativeMessageObserver rvNativeMsgObs) {
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                LocalNotificationManager.getInstance().clearNotificationBusyFlag();
            }
        });

        // The background job holds only a weak reference, so a queued job does not keep a stopped
        // activity reachable.
        final WeakReference<NativeMessageObserver> weakMessageObserver = new WeakReference<NativeMessageObserver>(rvNativeMsgObs);
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
            NativeMessageObserver watchedObject = weakMessageObserver.get();
            if (watchedObject != null) {
                try{
                    // Finishing or destroyed activities are skipped. Any exception, including a
                    // failed cast to Activity, is reported rather than escaping the background
                    // job.
                    if(!((Activity) watchedObject).isFinishing() && !((Activity) watchedObject).isDestroyed()) {
                        ((Activity) watchedObject).setVolumeControlStream(SystemAudioManager.getInstance().getConfiguredStream());
                    }
                } catch(Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });

        // The third argument, true, registers the observer; onStop makes the same calls with
        // false.
        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "account_removed",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "upgrade",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "kicked_out",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "db_corrupt",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "unlocked screen",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "display_in_app_notif",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "audio_stream_changed",
                true);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "handle_inapp_notif",
                true
        );

        // The timezone is refreshed here as well as in onResume, so a start that is not followed
        // by a resume still shows current times.
        Utils.refreshDateFormatterTimezone();
    }

    public static void onStop(NativeMessageObserver rvNativeMsgObs) {
        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "account_removed",
                false);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "upgrade",
                false);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "kicked_out",
                false);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "db_corrupt",
                false);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "unlocked screen",
                false);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "audio_stream_changed",
                false);

        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "display_in_app_notif",
                false);
        MessageBroker.registerObserverForNativeMessage(
                rvNativeMsgObs,
                "handle_inapp_notif",
                false
        );
    }

    /**
     * Dispatches a native message by operation name on the activity's UI thread. What message
     * holds depends on the operation: text appended to the notice for "upgrade", a Bundle for
     * "handle_inapp_notif", an InAppNotifData for "display_in_app_notif"; the other operations do
     * not use it. Unknown names are ignored.
     */
    public static void handleMessage(@NonNull final AppCompatActivity from, final String operation, final Object message) {
        from.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("upgrade".equals(operation)) {
                    if (!from.isFinishing()){
                        AlertDialog.Builder ad = new AlertDialog.Builder(from);
                        // The message is appended after one space by string concatenation, so a
                        // null message shows up as the text "null".
                        final String notice = from.getString(R.string.update_request) + " " + message;
                        ad.setMessage(notice).show();
                    }
                } else if ("kicked_out".equals(operation)) {
                    if (!from.isFinishing()){
                        AlertDialog.Builder ad = new AlertDialog.Builder(from);
                        ad.setMessage(from.getString(R.string.server_log_out));
                        // Logout is tied only to cancelling the dialog, which has no buttons set
                        // here.
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SSOUtils.INSTANCE.logout(from);
                            }
                        });
                        ad.show();
                    }
                } else if ("db_corrupt".equals(operation)) {
                    // Unlike the other dialog branches, this one goes through
                    // runActionIfActivityAlive, which also rejects destroyed activities, not only
                    // finishing ones.
                    runActionIfActivityAlive(from, new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder ad = new AlertDialog.Builder(from);
                            ad.setMessage(R.string.db_corrupt_logout_message);
                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // The extra logout event is tracked only when the last login
                                    // used the SSO method that this check tests.
                                    if (SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()) {
                                        LanvodexApplication.getInstance().trackMixPanelEvent(
                                                "/okta_logout_corrupt_db",
                                                new JSONObject()
                                        );
                                    }
                                    SSOUtils.INSTANCE.logout(from);
                                }
                            });

                            ad.show();
                        }
                    });
                } else if ("audio_stream_changed".equals(operation)){
                    // Re-applies the configured stream so the hardware volume keys follow the new
                    // audio stream while this activity is shown.
                    from.setVolumeControlStream(SystemAudioManager.getInstance().getConfiguredStream());
                } else if ("account_removed".equals(operation)){
                    // An account removal logs out at once, with no dialog.
                    SSOUtils.INSTANCE.logout(from);
                } else if ("unlocked screen".equals(operation)) {
                    // Every posted system notification is cancelled after an unlock. Failures are
                    // reported, not rethrown, because this runs inside the UI-thread runnable.
                    if (LanvodexApplication.getInstance().mNotificationManager != null){
                        try{
                            LanvodexApplication.getInstance().mNotificationManager.cancelAll();
                        } catch (Exception e){
                            ErrorReporter.report(e);
                        }
                    }

                } else if("handle_inapp_notif".equals(operation)) {
                    // Sends the tap to the main activity with the Splash.HOTLINE action and the
                    // thread id; FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                    // instance of it.
                    Intent intent = new Intent(from, LanvodexApplication.MAIN_ACTIVITY_CLASS);
                    intent.setAction("Splash.HOTLINE");
                    Bundle extras = (Bundle) message;
                    // Without a bundle nothing happens: there is no navigation and no tracked tap.
                    if(extras != null) {
                        intent.putExtra("thread_id", extras.getString("thread_id"));

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        from.startActivity(intent);

                        JSONObject props = new JSONObject();
                        try {
                            // putOpt skips null values, so a bundle without media_type produces an
                            // empty properties object instead of an exception.
                            props.putOpt("media_type", extras.getString("media_type"));
                        } catch (JSONException e) {

                        }
                        LanvodexApplication.getInstance().trackMixPanelEvent("/inappnotification/tap", props);

                    }
                } else if ("display_in_app_notif".equals(operation)) {
                    if(!from.isFinishing()) {
                        // The cast assumes the poster sent an InAppNotifData for this operation;
                        // any other type throws on the UI thread.
                        InAppNotification.InAppNotifData mData = (InAppNotification.InAppNotifData) message;
                        showInAppNotification(mData.mThreadId, mData.mSenderName, mData.mSenderId, mData.mMessageType, mData.mMessageText, from);
                    }
                }
            }
        });
    }
    /**
     * Shows a toast-style notification unless the message belongs to the conversation that is
     * already open. A tap hides the toast and posts "handle_inapp_notif", which observers
     * registered in onStart receive and handleMessage turns into navigation.
     */
    private static void showInAppNotification(final String threadId, String senderName, String senderId, final String messageType, String messageText, AppCompatActivity from) {

        InAppNotification inAppNotification = InAppNotification.getInstance(from);
        String activeThreadId = ConversationController.getInstance().getActiveThreadId();

        // threadId must not be null. A null active thread id just means no conversation is open,
        // so the notification is shown.
        if (!threadId.equals(activeThreadId)) {
            try {
                Profile profile;
                profile = ProfilesController.getInstance().getProfileForUserId (senderId, false);
                // Without a known profile, the image is not changed here; only a known profile
                // sets either its cached bitmap or the app icon as a fallback.
                if (profile != null) {
                    Bitmap bitmap = ImageCache.getInstance().getProfileImageForNotification(profile);
                    if(null == bitmap) {
                        inAppNotification.setImage(R.drawable.lanvodex_icon); //default in-app notification sender image
                    } else {
                        inAppNotification.setNotificationImageBitmap(bitmap);
                    }
                }
                inAppNotification.showToast(senderName, messageText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inAppNotification.hide(v);

                        Bundle extras = new Bundle();
                        extras.putString("thread_id", threadId);
                        // A null message type is sent as "unknown", so the tap event always
                        // carries a media_type.
                        extras.putString("media_type", messageType == null ? "unknown" : messageType);
                        MessageBroker.postMessage("handle_inapp_notif", extras, true);

                    }
                });
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Returns true when the event was used for push-to-talk and false to leave it to normal
     * dispatch. With the setting on, the first volume-down or brightness-up key down sends a
     * RECORD_MESSAGE request for the active thread with tracking extras, and the matching key up
     * sends the same request again with empty extras.
     */
    @SuppressLint("NewApi")
    public static boolean proxiedDispatchKeyEvent(Activity from, KeyEvent event) {
        // Push-to-talk via hardware keys is only active when enabled in the settings
        PreferencesCache settings = LanvodexApplication.getInstance().getPreferences();

        if(settings.readBoolean("vol_down_ptt",false)) {
          int action = event.getAction();
          int keyCode = event.getKeyCode();

            // This check runs before the key code is looked at, so with the setting on and
            // recording unsupported, every key event shows the toast and returns false.
            if (!AudioTrackNativeInterface.getInstance().isRecordingSupported()) {
                Toast.makeText(from, from.getString(R.string.recording_not_supported), Toast.LENGTH_LONG).show();
                return false;
            }

            // Check for the volume down key or the ToughShield key
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP)) {
                // Only the first key down of a press passes, because the flag is then set. Repeats
                // that arrive while the key is held fall to the final else and return false.
                if (((action == KeyEvent.ACTION_DOWN) || (action == 128)) && !isVolumeButtonPressed) {
                    // Without the record-audio permission, the permission request is shown and the
                    // event is consumed, but the flag stays unset, so the next press tries again.
                    if (!PermUtils.isRecordAudioAvailable(from)) {
                        PermUtils.requestForAudio(from);
                        return true;
                    }
                    isVolumeButtonPressed = true;

                    String thread_id = ConversationController.getInstance().getActiveThreadId();

                    // When the active thread is already recording, the flag stays set and no
                    // request is sent, so the following key up still sends its request.
                    if(AudioPlayerServiceKt.Companion.isRecordingThread(thread_id)) {
                        return true;
                    }

                    JSONObject mixPanelEventData = new JSONObject();
                    String extras;
                    try {
                        mixPanelEventData.put("from", "physical_button");
                        mixPanelEventData.put("media_type", "audio");
                        if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP) {
                            mixPanelEventData.put("source", "ToughShield");
                        }
                        // For example, a brightness-up press gives
                        // {"from":"physical_button","media_type":"audio","source":"ToughShield"}.
                        // If building the JSON fails, the extras fall back to an empty string.
                        extras = mixPanelEventData.toString();
                    } catch (JSONException e) {
                        extras = "";

                    }
                    AudioPlayerServiceKt.Companion.startService(
                            from,
                            IntentConstants.ACTION_APS.RECORD_MESSAGE,
                            thread_id,
                            "",
                            "",
                            extras
                    );
                } else if (((action == KeyEvent.ACTION_UP) || (action == 128)) && isVolumeButtonPressed && !event.isCanceled()) {
                    // Only an uncancelled release while the flag is set clears it. After a
                    // cancelled key up the flag stays set, so later key downs return false until
                    // an uncancelled release arrives.
                    isVolumeButtonPressed = false;

                    String thread_id = ConversationController.getInstance().getActiveThreadId();
                    AudioPlayerServiceKt.Companion.startService(
                            from,
                            IntentConstants.ACTION_APS.RECORD_MESSAGE,
                            thread_id,
                            "",
                            "",
                            ""
                    );
                } else {
                    return false;
                }
                return true;
            } else {
                // Other keys, and every key when the setting is off, go back to the caller's
                // normal dispatch.
                return false;
            }
        }

        return false;
    }

    public static void setActivityTheme(Activity activity, int themeRsrcId) {
        activity.setTheme(themeRsrcId);
    }

    /**
     * The current theme id is used as an index into THEMEIDMAP, so it must lie within that array's
     * bounds. The main activity gets the main theme resource and other activities get the
     * no-action-bar variant.
     */
    public static void setPrefsBasedActivityTheme(Activity activity, boolean isMainActivity){

        Preferences.THEMES theme = Preferences.THEMES.THEMEIDMAP[
                ThemeUtils.getCurrentThemeId()
        ];
        activity.setTheme(isMainActivity ? theme.mainThemeRsrcId : theme.noActionBarThemeRsrcId);
    }

    /**
     * A null or empty title keeps the activity's current title. The up arrow and the title are
     * enabled only when an action bar was passed in.
     */
    public static void setupActionBar(Activity a, ActionBar actionBar, String activityTitle) {
        if (!TextUtils.isEmpty(activityTitle)) {
            a.setTitle(activityTitle);
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Works in two steps: attributeId is resolved in the activity's theme to a style resource,
     * then styleItemColor is read from that style with getResourceId. The result is therefore a
     * resource id, and defaultColor is returned when the style does not set the item.
     */
    public static int resolveStyleAttribute(Activity a, int attributeId, int styleItemColor, int defaultColor){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = a.getTheme();
        theme.resolveAttribute(attributeId, typedValue, true);
        int[] attribute = new int[] {styleItemColor};
        TypedArray array = a.obtainStyledAttributes(typedValue.resourceId, attribute);
        int color = array.getResourceId(0, defaultColor);
        // The TypedArray is recycled before returning, so array must not be used after this line.
        array.recycle();
        return color;
    }
    private static final String FB_APP_ID = "YOUR_FB_APP_ID";

    /**
     * With forceUpgrade set, the dialog offers only Upgrade, and cancelling it exits through
     * Splash. Otherwise a Not now button just dismisses it. In both cases a non-empty server
     * message replaces the default notice, and null data is treated as an optional upgrade.
     */
    public static void showForcedUpgradeDialog(final Activity a, final SessionManager.ForceUpgradeData forceUpgradeData){
        AlertDialog.Builder ad = new AlertDialog.Builder(a);
        if (forceUpgradeData != null && forceUpgradeData.forceUpgrade){
            if (!TextUtils.isEmpty(forceUpgradeData.message)){
                ad.setMessage(forceUpgradeData.message);
            }
            else{
                ad.setMessage(a.getString(R.string.force_upgrade_notice));
            }
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent intent = new Intent(a, Splash.class);
                    intent.setAction("Activity.EXIT");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The current activity is finished and Splash is started with the
                    // Activity.EXIT action and CLEAR_TOP; the exit itself is left to Splash.
                    a.finish();
                    a.startActivity(intent);
                }
            });
        }
        else{
            if (forceUpgradeData != null && !TextUtils.isEmpty(forceUpgradeData.message)){
                ad.setMessage(forceUpgradeData.message);
            }
            else{
                ad.setMessage(a.getString(R.string.upgrade_notice));
            }
            ad.setNegativeButton(a.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        ad.setPositiveButton(a.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The store app's market: link is tried first. When no app can handle it,
                    // ActivityNotFoundException switches to the web store page for the same
                    // package name.
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LanvodexApplication.getInstance().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + LanvodexApplication.getInstance().getPackageName())));
                }
                // A forced upgrade also exits the same way as cancelling does, after the store has
                // been opened.
                if (forceUpgradeData != null && forceUpgradeData.forceUpgrade){
                    Intent intent = new Intent(a, Splash.class);
                    intent.setAction("Activity.EXIT");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    a.finish();
                    a.startActivity(intent);
                }
            }
        });

        ad.show();
    }

    public static void displayNoNetworkToast(Context ctx) {
        // A null context is ignored silently, so callers may pass one that might be missing.
        if (ctx == null) {
            return;
        }
        Toast.makeText(ctx, ctx.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs actionToRun on the UI thread, at once if the caller is already on it, and only if the
     * activity is neither finishing nor destroyed at that moment. A null activity does nothing.
     */
    public static void runActionIfActivityAlive(@Nullable final Activity activity, @NonNull final Runnable actionToRun) {
        if(activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isActivityAlive(activity)) {
                    actionToRun.run();
                }
            }
        });
    }

    @UiThread
    public static boolean isActivityAlive(@NonNull final Activity activity) {
        if(activity == null) return false;

        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
