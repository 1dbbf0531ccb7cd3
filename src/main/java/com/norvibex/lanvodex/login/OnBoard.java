/*
 * An onboarding fragment that asks for contacts, microphone and SMS permissions, then tells its
 * activity that onboarding is finished. If all three permissions are already granted, onCreate
 * finishes straight away. Otherwise the Next button starts a contacts request with code 6. A
 * denial shows a find-friends dialog, whose OK asks again with code 7. A denial of code 7 shows an
 * are-you-sure dialog, whose OK goes back to code 6. Granting contacts starts a contacts fetch,
 * and both granting and skipping lead to the microphone and SMS request (code 5). Its result, or
 * an interrupted request, ends in onFlowComplete.
 */
package com.norvibex.lanvodex.login;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OnBoard extends LanvodexFragment {

    private static final RVLog logger = new RVLog("OnBoard");

    /**
     * Two codes for the same contacts permission tell onRequestPermissionsResult which dialog to
     * show next: the first denial shows find-friends, a denial after that dialog shows
     * are-you-sure.
     */
    private static final int LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1 = 6;
    private static final int LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2 = 7;

    //UI
    private Button nextButton = null;

    private final Handler mainHandler = Utils.getMainHandler();

    /**
     * Analytics are tracked after the flow starts, so they are logged even when the flow finishes
     * at once because all permissions are granted.
     */
    private View.OnClickListener mNextClickListenerFirst = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startOnboardFlow();
            LanvodexApplication.getInstance().trackMixPanelEvent("Get_Started_Next_Click", null);
        }
    };

    @UiThread
    private void startOnboardFlow() {
        if (areRequiredPermsGranted()) {
            onFlowComplete();
        } else {
            requestContactsPermStep1();
        }
    }


    @UiThread
    private void requestOtherPerms() {
        // The literal 5 matches the case 5 branch in onRequestPermissionsResult, which ends the
        // flow whether or not the permissions were granted.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.SEND_SMS},
                5);
    }


    /**
     * Checks only contacts and microphone, so a missing SMS grant alone raises no notification.
     * The host activity must implement OnBoardingListener, or the cast throws ClassCastException.
     */
    private void onFlowComplete() {
        if (!PermUtils.areAllPermsGranted(getActivity(), Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO)) {
            LocalNotificationManager.getInstance().requestPermNotif(getString(R.string.many_perm_required));
        }
        ((OnBoardingListener) getActivity()).onCompletion();
    }


    private void setupUI(View view) {
        nextButton = view.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(mNextClickListenerFirst);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When all permissions are already granted, the flow completes during onCreate, before any
        // view is created.
        if (areRequiredPermsGranted()) {
            onFlowComplete();
        } else {
            LanvodexApplication.getInstance().trackMixPanelEvent("Get_Started", null);
        }
    }

    @UiThread
    private boolean areRequiredPermsGranted() {
        // All three permissions must be granted; the Next-button flow starts again at the contacts
        // request otherwise.
        return PermUtils.areAllPermsGranted(getActivity(), Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
    }

    @UiThread
    private void requestContactsPermStep1() {
        requestPermissions( new String[]{Manifest.permission.READ_CONTACTS},
                LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1);
    }

    @UiThread
    private void requestContactsPermStep2() {
        requestPermissions( new String[]{Manifest.permission.READ_CONTACTS},
                LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant) {
        super.onRequestPermissionsResult(requestCode, permissions, grant);
        // Android delivers empty permission and result arrays when the request dialog is
        // interrupted. A contacts request treated this way marks the welcome page as shown, and
        // every code then ends the flow.
        if (ArrayUtils.isEmpty(permissions) || ArrayUtils.isEmpty(grant)) {
            if (requestCode == LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1
                    || requestCode == LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2) {
                disableNuxFlow();
            }
            onFlowComplete();
            return;
        } else {
            switch (requestCode) {
                case LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_1:
                    // Only grant[0] is read, because each contacts request asks for READ_CONTACTS
                    // alone.
                    if (grant[0] == PackageManager.PERMISSION_GRANTED) {
                        takeContactsPermGrantedAction();
                    } else {
                        showFindFriendsDialog();
                    }
                    break;
                case LANVODEX_PERMISSIONS_ONBOARD_CONTACTS_2:
                    if (grant[0] == PackageManager.PERMISSION_GRANTED) {
                        takeContactsPermGrantedAction();
                    } else {
                        showAreYouSureDialog();
                    }
                    break;
                case 5:
                    onFlowComplete();
                    break;
            }
        }
    }


    @UiThread
    private void takeContactsPermGrantedAction() {
        // The contacts fetch and the microphone/SMS request both start here without waiting for
        // each other; UploadAddressBookCallback handles the fetch result.
        ContactsController.getInstance().fetchPhoneContactList(new UploadAddressBookCallback());
        requestOtherPerms();
    }

    @UiThread
    private void showFindFriendsDialog() {
        showAlertDialog(R.string.allow_contacts_access_title, R.string.allow_contacts_access_desc,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestContactsPermStep2();
                        trackContactsDialogMixpanelEvent("onboard_find_friends_dialog", "ok");
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takeContactsPermDeniedAction();
                        trackContactsDialogMixpanelEvent("onboard_find_friends_dialog", "cancel");
                    }
                }, R.string.skip);
    }

    /**
     * The properties carry a single "choice" key set to "ok" or "cancel"; if building the object
     * throws, the event is tracked with null properties.
     */
    private void trackContactsDialogMixpanelEvent(String name, String val) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.putOpt("choice", val);
        } catch (JSONException ex) {
            jsonObject = null;
        }
        LanvodexApplication.getInstance().trackMixPanelEvent(name, jsonObject);
    }


    /**
     * Stores welcome_page_shown = true in the app preferences; it is called when contacts access
     * is skipped or the contacts request was interrupted.
     */
    private void disableNuxFlow() {
        LanvodexApplication.getInstance().getPreferences().writeBoolean("welcome_page_shown", true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       // The Next listener is attached only here, once the inflated view exists.
       setupUI(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.on_board, container, false);
    }

    public interface OnBoardingListener {
        void onCompletion();
    }


    @UiThread
    private void showAreYouSureDialog() {
        showAlertDialog(R.string.are_you_sure_confirmation_title, R.string.onboard_are_you_sure_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestContactsPermStep1();
                        trackContactsDialogMixpanelEvent("onboard_are_you_sure_dialog", "ok");
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takeContactsPermDeniedAction();
                        trackContactsDialogMixpanelEvent("onboard_are_you_sure_dialog", "cancel");
                    }
                },
                R.string.onboard_are_you_sure_neg_button);
    }


    @UiThread
    private void showAlertDialog(@StringRes int title, @StringRes int message,
          DialogInterface.OnClickListener okClickListener,
          DialogInterface.OnClickListener cancelClickListener,
          @StringRes int cancelTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okay, okClickListener);
        builder.setNegativeButton(cancelTitle, cancelClickListener);
        // Together with setCanceledOnTouchOutside(false), this stops the back key and outside taps
        // from closing the dialog, so the flow always continues through one of the two buttons.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        // The buttons exist only once the dialog is shown, so they are coloured in onShow; both
        // use R.color.lanvodex_orange.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                int buttonTextColor = ContextCompat.getColor(OnBoard.this.getContext(), R.color.lanvodex_orange);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttonTextColor);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonTextColor);
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    @UiThread
    private void takeContactsPermDeniedAction() {
        // Stores the preference first, then moves on to the microphone and SMS request, so
        // skipping contacts still reaches onFlowComplete through code 5.
        disableNuxFlow();
        requestOtherPerms();
    }


    /**
     * A static nested class holds no reference to the fragment, so the contacts fetch can finish
     * after the fragment is gone.
     */
    private static class UploadAddressBookCallback implements ContactsController.ContactsRetrievalCallback {

        @Override
        public void initData(Collection<?> registeredUsersAll, Map<String, Integer> phoneMap) {
            try {
                // Exceptions from starting the periodic phone-book upload are ignored, so a
                // failure there does not disturb onboarding.
                Utils.contactsComponent.getContactsHandlerImpl().initPeriodicPhoneBookUpload(LanvodexApplication.getContext());
            } catch (Exception  e) {
                // no op
            }
        }

        @Override
        public void onEmptyResults() {
            // Do NOT do anything
        }

    }

}
