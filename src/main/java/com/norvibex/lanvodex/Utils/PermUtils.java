/*
 * Wraps Android runtime permission checks and requests in static helpers that activities and other
 * callers share. Every request helper goes through requestForPermission, which checks each
 * permission and, if any is missing, asks the system for the whole array under one of the
 * request-code constants; the system later reports the outcome to the activity's
 * onRequestPermissionsResult with that code. The check helpers read the current grant state
 * through ContextCompat, and the isPerm...Requested helpers read boolean flags from the
 * application's PreferencesCache. trackMixpanelEvents turns each permission result into an
 * analytics event sent through the application instance, and showRequestPermissionDialog offers a
 * jump to the app's system settings page.
 */
package com.norvibex.lanvodex.Utils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Centralized utility for managing app-specific runtime permissions.
 *
 * Prefer {@link #areAllPermsGranted(Context, String...)} when a caller needs multiple
 * permissions in a single call.
 */
public class PermUtils {

    /**
     * Locations Perms
     */
    public static final int LANVODEX_PERMISSIONS_LOCATION = 0;

    /**
     * Storage perms
     */
    public static final int LANVODEX_PERMISSIONS_STORAGE_PRE_TIRAMASU = 1;
    /**
     * Request codes let the result callback tell requests apart, so each must differ from every
     * other code here; the values are not in order, so check all of them before adding one.
     */
    public static final int LANVODEX_PERMISSIONS_STORAGE = 10;

    /**
     * Contact perms
     */
    public static final int LANVODEX_PERMISSIONS_CONTACTS = 2;

    /**
     * Recorder perms
     */
    public static final int LANVODEX_PERMISSIONS_AUDIO = 3;

    /**
     * SMS perms
     */
    public static final int LANVODEX_PERMISSIONS_SMS = 4;

    /**
     * Call Phone Perms
     */
    public static final int LANVODEX_PERMISSIONS_CALL_PHONE = 6;
    /**
     * Used by requestForPhoneState for READ_PHONE_STATE alone, while the four-permission phone
     * request in requestForPhoneCallPermission uses LANVODEX_PERMISSIONS_CALL_PHONE (6).
     */
    public static final int LANVODEX_PERMISSIONS_PHONE_STATE = 7;

    /**
     * ONBOARD/MAIN_ACTIVITY Contact Perm Request If It's OS Deny the First Time or Second Time
     */
    public static final int LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1 = 8;
    /**
     * Codes 8 and 9 both request READ_CONTACTS; only the code shows the result callback whether
     * the first or the second onboarding attempt produced the result.
     */
    public static final int LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2 = 9;

    /**
     * ONBOARD/MAIN_ACTIVITY POST_NOTIFICATIONS perm
     */
    public static final int LANVODEX_PERMISSIONS_NOTIFICATION = 11;
    /**
     * ONBOARD/MAIN_ACTIVITY Bluetooth BLUETOOTH_CONNECT perm
     */
    public static final int LANVODEX_PERMISSIONS_BLUETOOTH_CONNECT = 12;

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_ALL (14) are separate codes, so a combined request from
     * requestForBluetoothPerms can be told apart from single requests for connect (12) or scan
     * (13).
     */
    public static final int LANVODEX_PERMISSIONS_BLUETOOTH_SCAN = 13;
    public static final int LANVODEX_PERMISSIONS_BLUETOOTH_ALL = 14;

    /**
     * Cached results of File READ write perm
     */
    public static final int PRE_29_WRITE_EXTERNAL_STORAGE_PERM_SELECTION_GRANTED = 0;
    /**
     * These selection values 0 and 1 share numbers with the request codes LOCATION (0) and
     * STORAGE_PRE_TIRAMASU (1), so don't compare them against a request code.
     */
    public static final int PRE_29_WRITE_EXTERNAL_STORAGE_PERM_SELECTION_DENIED = 1;

    /**
     * Only fine location and read contacts have title strings; any other permission gives an empty
     * string, so the dialog would show no title.
     */
    private static String getPermDialogTitle(String perm) {
        switch (perm) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return LanvodexApplication.getInstance().getString(R.string.allow_location_access_title);
            case Manifest.permission.READ_CONTACTS:
                return LanvodexApplication.getInstance().getString(R.string.allow_contacts_access_title);
            default:
                return "";
        }
    }

    /**
     * Mirrors getPermDialogTitle: fine location and read contacts get a description string, and
     * any other permission yields an empty message.
     */
    private static String getPermDialogDesc(String perm) {
        switch (perm) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return LanvodexApplication.getInstance().getString(R.string.allow_location_access_desc);
            case Manifest.permission.READ_CONTACTS:
                return LanvodexApplication.getInstance().getString(R.string.allow_contacts_access_desc);
            default:
                return "";
        }
    }

    /**
     * Builds the "package:" URI from the application instance's package name rather than the
     * activity's, and opens the system app-details screen where the user can change this app's
     * permissions by hand.
     */
    private static void gotoAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + LanvodexApplication.getInstance().getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Both listeners may be null; the built-in actions (opening settings, dismissing) run either
     * way, and the caller's listener runs afterwards.
     */
    private static void showRequestPermissionDialog(String permission, Activity activity, DialogInterface.OnClickListener settingsListener, DialogInterface.OnClickListener cancelListener) {
        String title = getPermDialogTitle(permission);
        String desc = getPermDialogDesc(permission);
        // Settings are launched before the caller's listener runs, so that listener fires while
        // the settings screen is already starting.
        DialogInterface.OnClickListener positiveOnClickListener = (dialog, which) -> {
            gotoAppSettings(activity);
            if (settingsListener != null) {
                settingsListener.onClick(dialog, which);
            }
        };
        DialogInterface.OnClickListener negativeOnClickListener = (dialog, which) -> {
            dialog.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(dialog, which);
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(desc)
                .setTitle(title)
                .setPositiveButton(R.string.settings, positiveOnClickListener)
                .setNegativeButton(R.string.cancel, negativeOnClickListener)
                .create();
        // Only outside touches are blocked; the back key can still cancel the dialog, and that
        // path calls neither the settings nor the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Button colours are set after show() because AlertDialog only creates its buttons when it
        // is shown, so getButton would return null before then.
        int color = ContextCompat.getColor(activity, R.color.lanvodex_orange);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    /**
     * Returns true only when every listed permission is already granted; otherwise it starts the
     * system request and returns false, and the real outcome arrives later in the activity's
     * permission callback under code perm. An empty array skips the loop and returns true without
     * any request. Example: {SEND_SMS} not granted gives a request with code 4 and a return of
     * false.
     */
    public static boolean requestForPermission(Activity activity, String[] requestPermissions, int perm) {
        boolean isAllGranted = true;
        for (String nextPermission : requestPermissions) {
            if (ContextCompat.checkSelfPermission(activity, nextPermission) != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
            }
        }

        if (isAllGranted) {
            return true;
        } else {
            // The whole array is requested, including permissions that are already granted, so the
            // callback's arrays hold every requested entry and not just the missing ones.
            ActivityCompat.requestPermissions(activity, requestPermissions, perm);
            return false;
        }
    }

    /**
     * Fixes the permission to ACCESS_FINE_LOCATION so the dialog gets the location title and
     * description.
     */
    public static void showRequestLocationPermissionDialog(Activity activity, DialogInterface.OnClickListener settingsListener, DialogInterface.OnClickListener cancelListener) {
        showRequestPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION, activity, settingsListener, cancelListener);
    }

    /**
     * Below Android P (per BuildConfigUtil) nothing is requested. The boolean from
     * requestForPermission is dropped, so callers must use isPhoneCallPermissionAvailable or the
     * result callback to learn the state.
     */
    public static void requestForPhoneCallPermission(Activity activity) {
        if (BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
            requestForPermission(activity, new String[]{
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.ANSWER_PHONE_CALLS,
                    Manifest.permission.MANAGE_OWN_CALLS,
                    Manifest.permission.READ_PHONE_STATE
            }, LANVODEX_PERMISSIONS_CALL_PHONE);
        }
    }

    /**
     * True only when all four phone permissions are granted; below Android P it returns false
     * without checking, even if some are held.
     */
    public static boolean isPhoneCallPermissionAvailable(Context context) {
        if (BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
            int callPhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
            int readPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            int answerPhoneCall = ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS);
            int manageOwnCall = ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS);
            return callPhonePermission == PackageManager.PERMISSION_GRANTED
                    && answerPhoneCall == PackageManager.PERMISSION_GRANTED
                    && readPhoneState == PackageManager.PERMISSION_GRANTED && manageOwnCall == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Returns true at once if SEND_SMS is already granted; false means a request with code 4 has
     * been started.
     */
    public static boolean requestForSMS(Activity activity) {
        return requestForPermission(activity, new String[]{Manifest.permission.SEND_SMS}, LANVODEX_PERMISSIONS_SMS);
    }

    /**
     * Same contract as requestForSMS, for ACCESS_FINE_LOCATION under code 0.
     */
    public static boolean requestForLocation(Activity activity) {
        return requestForPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LANVODEX_PERMISSIONS_LOCATION);
    }

    /**
     * When the preferences cache is null the result is false, not defaultBool; the default applies
     * only when the cache exists but holds no value for the key.
     */
    public static boolean isPermRequestedByOnLanvodex(String permKeyByOnBoard, boolean defaultBool) {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null) {
            return preferences.readBoolean(permKeyByOnBoard, defaultBool);
        } else {
            return false;
        }
    }

    /**
     * Each wrapper pairs a fixed key string with its Preferences default; the key must match the
     * one the flag is stored under exactly, or the default is always returned.
     */
    public static boolean isPhonePermRequestedByOnBoard() {
        return isPermRequestedByOnLanvodex("is_phone_permission_requested_onboard", Preferences.DEFAULT_IS_PHONE_PERMISSION_REQUESTED_ONBOARD);
    }

    public static boolean isPostNotificationPermRequestedByOnBoard() {
        return isPermRequestedByOnLanvodex("is_notification_permission_requested_onboard", Preferences.DEFAULT_IS_NOTIFICATION_PERMISSION_REQUESTED_ONBOARD);
    }

    public static boolean isPhonePermRequestedByOnMainActivity() {
        return isPermRequestedByOnLanvodex("is_phone_permission_requested_mainactivity", Preferences.DEFAULT_IS_PHONE_PERMISSION_REQUESTED_MAIN_ACTIVITY);
    }

    public static boolean isPostNotificationPermRequestedByOnMainActivity() {
        return isPermRequestedByOnLanvodex("is_notification_permission_requested_mainactivity", Preferences.DEFAULT_IS_NOTIFICATION_PERMISSION_REQUESTED_MAINACTIVITY);


    }

    public static boolean isBluetoothConnectPermRequestedByOnMainActivity() {
        return isPermRequestedByOnLanvodex("is_bluetooth_connect_permission_requested_mainactivity", Preferences.DEFAULT_IS_BLUETOOTH_CONNECT_PERMISSION_REQUESTED_MAINACTIVITY);
    }

    public static boolean isPhoneCallPermRequestedByOnMainActivity() {
        return isPermRequestedByOnLanvodex("is_phone_call_permission_requested_mainactivity", Preferences.DEFAULT_IS_PHONE_CALL_PERMISSION_REQUESTED_MAINACTIVITY);
    }


    public static boolean requestForReadStorage(Activity activity) {
        // Uses the pre-Tiramisu storage code. Pass LANVODEX_PERMISSIONS_STORAGE or another code
        // through the two-argument overload to route the result elsewhere.
        return requestForReadStorage(activity, LANVODEX_PERMISSIONS_STORAGE_PRE_TIRAMASU);
    }

    /**
     * Lets callers pick the request code, so the same READ_EXTERNAL_STORAGE request can be routed
     * to a different branch of the result callback.
     */
    public static boolean requestForReadStorage(Activity activity, int permRequestCode) {
        return requestForPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permRequestCode);
    }

    /**
     * Shares code 1 with the read and read-and-write requests, so the callback must look at the
     * permission names to tell these three apart.
     */
    public static boolean requestForWriteStorage(Activity activity) {
        return requestForPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LANVODEX_PERMISSIONS_STORAGE_PRE_TIRAMASU);
    }

    /**
     * Asks for write and read together in one system request; the method returns true only if both
     * are already granted.
     */
    public static boolean requestForReadNWrite(Activity activity) {
        return requestForPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, LANVODEX_PERMISSIONS_STORAGE_PRE_TIRAMASU);
    }

    public static void requestForContacts(Activity activity) {
        requestForPermission(activity, new String[]{android.Manifest.permission.READ_CONTACTS}, LANVODEX_PERMISSIONS_CONTACTS);
    }

    /**
     * Same READ_CONTACTS request as requestForContacts, but under code 8 so the callback can
     * handle the first onboarding attempt on its own.
     */
    public static void requestForContactsOnBoardFirstTry(Activity activity) {
        requestForPermission(activity, new String[]{android.Manifest.permission.READ_CONTACTS}, LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1);
    }

    /**
     * Second onboarding attempt uses code 9, the only difference from the first-try method.
     */
    public static void requestForContactsOnBoardSecondTry(Activity activity) {
        requestForPermission(activity, new String[]{android.Manifest.permission.READ_CONTACTS}, LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2);
    }

    public static void requestForAudio(Activity activity) {
        requestForPermission(activity, new String[]{Manifest.permission.RECORD_AUDIO}, LANVODEX_PERMISSIONS_AUDIO);
    }

    public static void requestForPhoneState(Activity activity) {
        requestForPermission(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, LANVODEX_PERMISSIONS_PHONE_STATE);
    }

    @RequiresApi
    public static void requestForNotificationPost(Activity activity) {
        requestForPermission(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, LANVODEX_PERMISSIONS_NOTIFICATION);
    }

    @RequiresApi
    public static void requestForBluetoothConnect(Activity activity) {
        requestForPermission(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, LANVODEX_PERMISSIONS_BLUETOOTH_CONNECT);
    }

    @RequiresApi
    public static void requestForBluetoothPerms(Activity activity) {
        // Connect and scan go out in one system request under code 14, so the callback receives
        // both results together.
        requestForPermission(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, LANVODEX_PERMISSIONS_BLUETOOTH_ALL);
    }

    @RequiresApi
    public static void requestForBluetoothScan(Activity activity) {
        requestForPermission(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, LANVODEX_PERMISSIONS_BLUETOOTH_SCAN);
    }

    public static boolean isReadContactsPermAvailable(Context context) {
        int readContactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        return readContactsPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Unlike requestForPermission, an empty list returns false here. The loop stops at the first
     * permission that is not granted, so later entries are not checked.
     */
    public static boolean areAllPermsGranted(@NonNull Context context, @NonNull String... permissions) {
        if (permissions.length == 0) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReadPhoneStateAvailable(Context context) {
        int readPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return readPhoneState == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi
    public static boolean isPostNotificationPermAvailable(Context context) {
        int postNotificationPermission = ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS);
        return postNotificationPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReadSMSPermAvailable(Context context) {
        int READ_SMS = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
        return READ_SMS == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSmsPermAvailable(Context context) {
        return true;
    }

    /**
     * Checks only ACCESS_FINE_LOCATION; holding coarse location alone returns false.
     */
    public static boolean isLocationAvailable(Context context) {
        int locationAccess = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return locationAccess == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCameraAvailable(Context context) {
        int cameraAccess = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA);
        return cameraAccess == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi
    public static boolean isBluetoothConnectPermAvailable(Context context) {
        int nearbyDeviceConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
        return nearbyDeviceConnect == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi
    public static boolean isBluetoothScanPermAvailable(Context context) {
        int nearbyDeviceScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        return nearbyDeviceScan == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReadExternalStorageAvailable(Context context) {
        int readExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return readExternalStorage == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWriteExternalStorageAvailable(Context context) {
        int writeExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return writeExternalStorage == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRecordAudioAvailable(Context context) {
        int permissionResponse = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return permissionResponse == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null or empty arrays return early (ArrayUtils.isEmpty treats null as empty). Each index
     * pairs permissions[i] with grantResults[i], as the system delivers them in the permission
     * callback.
     */
    public static void trackMixpanelEvents(@NonNull final String from, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (ArrayUtils.isEmpty(permissions) || ArrayUtils.isEmpty(grantResults)) {
            return;
        }
        int length = permissions.length;
        final LanvodexApplication lanvodexInstance = LanvodexApplication.getInstance();
        for (int i = 0; i < length; i++) {
            String permission = permissions[i];
            // Permissions with no case below, such as READ_EXTERNAL_STORAGE, READ_SMS or CAMERA,
            // keep this default and are still tracked under the "unknown" event name.
            String eventName = "unknown";
            switch (permission) {
                case ACCESS_FINE_LOCATION:
                case ACCESS_COARSE_LOCATION:
                    eventName = "Location_Perm";
                    break;
                // Only the media-specific read permissions map to Read_Storage_Perm;
                // READ_EXTERNAL_STORAGE is not listed and ends up as "unknown".
                case Manifest.permission.READ_MEDIA_VIDEO:
                case Manifest.permission.READ_MEDIA_IMAGES:
                    eventName = "Read_Storage_Perm";
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    eventName = "Write_Storage_Perm";
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    eventName = "Audio_Perm";
                    break;
                case Manifest.permission.SEND_SMS:
                    eventName = "Send_SMS_Perm";
                    break;
                case Manifest.permission.CALL_PHONE:
                // Three of the four permissions from requestForPhoneCallPermission share the
                // Phone_Call event, while READ_PHONE_STATE gets its own event.
                case Manifest.permission.ANSWER_PHONE_CALLS:
                case Manifest.permission.MANAGE_OWN_CALLS:
                    eventName = "Phone_Call";
                    break;
                case Manifest.permission.READ_CONTACTS:
                    eventName = "Contacts_Perm";
                    break;
                case POST_NOTIFICATIONS:
                    eventName = "Post_Notifications";
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    eventName = "Read_Phone_State";
                    break;
                case Manifest.permission.BLUETOOTH_CONNECT:
                    eventName = "Bluetooth_Connect";
                    break;
                case Manifest.permission.BLUETOOTH_SCAN:
                    eventName = "Bluetooth_Scan";
                    break;
            }
            if (StringUtils.isNotEmpty(eventName)) {
                try {
                    // Any result other than PERMISSION_GRANTED, including a denial, is recorded as
                    // false.
                    boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    // putOpt leaves out the "from" key when its value is null, while perm_granted
                    // is always present.
                    JSONObject json = new JSONObject()
                            .put("perm_granted", isGranted).
                            putOpt("from", from);
                    // One event is sent per permission entry. Example: permissions {CALL_PHONE,
                    // READ_PHONE_STATE} with results {GRANTED, DENIED} send "Phone_Call" with
                    // perm_granted true, then "Read_Phone_State" with perm_granted false.
                    lanvodexInstance.trackMixPanelEvent(eventName, json);
                } catch (JSONException e) {
                }
            }
        }
    }

}
