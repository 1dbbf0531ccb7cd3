/*
 * Handles the reply to startSessionWithSSO, which SSOLoginLanding sends once the provider
 * redirects back. On success it reads new_user_created. For a new user it resets
 * welcome_page_shown and sends a "$born" event with login_type "sso". It then returns an intent
 * for the main activity as this activity's result and finishes. Failures remove the dialog and, on
 * the UI thread, pick a dialog from the error code.
 */
package com.norvibex.lanvodex.login;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;

import org.json.JSONException;
import org.json.JSONObject;

class StartSessionCallback implements RVNetClientDelegate {
    final SSOLoginLanding activity;

    StartSessionCallback(SSOLoginLanding activity) {
        this.activity = activity;
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest jsonRequest,
                                     JSONObject _json) {
    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest jsonRequest,
                                                                 int statusCode, String body) {
        Intent sync = new Intent(activity, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        // The action of the intent that launched this screen decides which action the result
        // intent carries.
        String action = activity.getIntent().getAction();
        // A body that is not JSON or lacks new_user_created is reported but does not block
        // sign-in: the result is still set and the activity still finishes.
        try {
            JSONObject json = new JSONObject(body);
            boolean isNewUser = json.getBoolean("new_user_created");
            if (isNewUser) {
                PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
                if (prefs != null) {
                    prefs.writeBoolean("welcome_page_shown", false);
                }
                else {
                    ErrorReporter.report(new Exception("Empty Prefs"));
                }
                JSONObject attr = new JSONObject();
                try {
                    attr.put("login_type", "sso");
                }
                catch (JSONException e) { ErrorReporter.report(e); }
                LanvodexApplication.getInstance().trackMixPanelEvent("$born", attr);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        // All extras of the launching intent are copied into the result intent.
        sync.putExtras(activity.getIntent());
        // A "SyncAdaptor.AUTHENTICATE" launch keeps that action. Any other launch, or one with no
        // action, gets "SSOLoginLanding.LOGIN".
        if (action != null && action.equals("SyncAdaptor.AUTHENTICATE")) {
            sync.setAction(action);
        } else {
            sync.setAction("SSOLoginLanding.LOGIN");
        }
        sync.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent is handed back as the activity result with code 1 rather than being started
        // here.
        activity.setResult(1, sync);
        activity.finish();
        return null;
    }

    @Override
    public void didFailWithError(SessionManagerRequest jsonRequest, String body, final int errorCode) {
        activity.removeDialogFragment();
        // The dialog changes below run inside runOnUiThread.
        activity.runOnUiThread(() -> {
            // Codes 400, 401 and 403 also call logoutUser. The two network constants and every
            // negative code show only the failed-connect dialog.
            if (errorCode == 400 || errorCode == 401 || errorCode == 403) {
                activity.showDialogFragment(SSOLoginLanding.SSOLoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
                SessionManager.getInstance().logoutUser();
            }
            else if (errorCode == Constants.ERR_NO_NETWORK) {
                activity.showDialogFragment(SSOLoginLanding.SSOLoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
            }
            else if (errorCode == Constants.ERR_CANNOT_CONTACT_SERVER) {
                activity.showDialogFragment(SSOLoginLanding.SSOLoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
            } else if (errorCode < 0) {
                activity.showDialogFragment(SSOLoginLanding.SSOLoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
            } else {
                // Any other code shows the raw body as the message, unparsed: code 500 with body
                // "Internal error" shows "Internal error". An empty body falls back to the
                // failed-connect dialog.
                if (!activity.isFinishing()) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    if (!TextUtils.isEmpty(body)) {
                        SSOLoginLanding.SSOLoginLandingDialogFragment newFragment = new SSOLoginLanding.SSOLoginLandingDialogFragment();
                        newFragment.setFragmentType(body, false);
                        ft.add(newFragment, SSOLoginLanding.SSOLoginLandingDialogFragment.TAG_SSO_DIALOG);
                    }
                    else {
                        activity.removeDialogFragment();
                        SSOLoginLanding.SSOLoginLandingDialogFragment newFragment = new SSOLoginLanding.SSOLoginLandingDialogFragment();
                        newFragment.setFragmentType(SSOLoginLanding.SSOLoginLandingDialogFragment.DIALOG_FAILED_CONNECT);
                        ft.add(newFragment, SSOLoginLanding.SSOLoginLandingDialogFragment.TAG_SSO_DIALOG);
                    }
                    ft.commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void didReceiveChunk(SessionManagerRequest jsonRequest, int type,
                                byte[] bytes) {
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest jsonRequest) {
    }
}
