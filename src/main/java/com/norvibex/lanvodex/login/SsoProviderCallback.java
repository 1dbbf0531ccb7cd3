/*
 * Handles the server's reply to the SSO provider lookup made by SSOLoginLanding.doLogin. A JSON
 * reply gives the provider URL, a business id and the redirect URL. The callback stores
 * redirectUrl on the activity and saves business_id to preferences. It then loads the provider URL
 * in the activity's WebView and removes the connecting dialog. A failed request shows the server's
 * "error" text when the body has one, and the failed-connect dialog otherwise.
 */
package com.norvibex.lanvodex.login;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;

import org.json.JSONException;
import org.json.JSONObject;

class SsoProviderCallback implements RVNetClientDelegate {
    final SSOLoginLanding activity;

    SsoProviderCallback(SSOLoginLanding activity) {
        this.activity = activity;
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest jsonRequest,
                                     JSONObject json) {
        try {
            // All three keys are required. getString throws on a missing key before anything is
            // stored, so a partial reply writes no preferences and leaves the WebView untouched.
            final String url = json.getString("url");
            final String businessId = json.getString("business_id");
            // redirectUrl is set before the page load is posted, so onPageFinished already has it
            // when the provider's pages finish.
            activity.redirectUrl = json.getString("redirect_url");

            PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
            if (prefs != null) {
                prefs.write("business_id", businessId);
            }
            else {
                ErrorReporter.report(new Exception("Empty Prefs"));
            }

            // post runs this block on the WebView's UI thread. clearView blanks any earlier page
            // before the provider URL loads, and removing the connecting dialog reveals the page.
            activity.webView.post(() -> {
                activity.webView.clearView();
                activity.webView.loadUrl(url);
                activity.webView.setVisibility(View.VISIBLE);
                activity.webView.requestFocus(View.FOCUS_DOWN);
                activity.removeDialogFragment();
            });
        } catch (JSONException e) {
            // showDialogFragment swaps the connecting dialog for the invalid-response message.
            activity.showDialogFragment(SSOLoginLanding.SSOLoginLandingDialogFragment.DIALOG_LANVODEX_SERVER_INVALID_RESPONSE);
        }
    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest jsonRequest,
                                                                 int statusCode, String body) {
        // Plain status replies carry nothing this lookup uses.
        return null;
    }

    @Override
    public void didFailWithError(SessionManagerRequest jsonRequest, String body,
                                 int errorCode) {
        activity.removeDialogFragment();
        // server_message stays null when the body is not JSON or lacks "error", and the
        // failed-connect dialog is used then.
        String server_message = null;
        try {
            JSONObject json = new JSONObject(body);
            server_message = json.getString("error");
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        if (!activity.isFinishing()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // A body like {"error":"No SSO for domain"} shows that text with an OK button through
            // the string overload of setFragmentType.
            if (!TextUtils.isEmpty(server_message)) {
                SSOLoginLanding.SSOLoginLandingDialogFragment newFragment = new SSOLoginLanding.SSOLoginLandingDialogFragment();
                newFragment.setFragmentType(server_message, false);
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

    @Override
    public void didReceiveChunk(SessionManagerRequest jsonRequest, int type,
                                byte[] bytes) {
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest jsonRequest) {
    }
}
