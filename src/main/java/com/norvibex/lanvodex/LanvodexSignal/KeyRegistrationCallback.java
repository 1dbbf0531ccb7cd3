/*
 * Handles the server's reply to a private-chat key registration request; both callbacks first mark
 * the request finished on LanvodexEncryptionCode. A failure stores either a user-facing message or
 * a persistent no-retry flag, depending on the error code, and sets the request's retry behaviour.
 * It then posts a failed RequestResult under key_registration_request_complete. A success reads
 * the signal device id and activates private chats; a result is posted here only when that parse
 * or activation fails.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.util.Log;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyRegistrationCallback extends SimpleRVNetClientDelegate {

    private static RVLog logger = new RVLog("KeyRegistrationCallback");

    public KeyRegistrationCallback() {}

    @Override
    public void didFailWithError(SessionManagerRequest sessionManagerRequest, String msg, int errCode) {
        LanvodexEncryptionCode.getInstance().flagKeyRegistrationRequestFinished();
        switch (errCode) {
            // Missing fields, server error and rate limiting all store the same generic failure
            // message and leave retries on.
            case LanvodexSignalConstants.MISSING_FIELDS:
                //  Use same message for both 400 and 500
                LanvodexApplication.getInstance().getPreferences()
                        .write("e2e_regKeys_err_msg", LanvodexApplication.getContext().getString(R.string.e2e_failure_msg));
                sessionManagerRequest.setDontRetry(false);
                break;
            // The no-retry decision is written to preferences as well as set on the request.
            case LanvodexSignalConstants.DEVICE_LIMIT_REACHED:
                //  Device limit reached
                LanvodexApplication.getInstance().getPreferences().writeBoolean("e2e_regkeys_dont_retry", true);
                sessionManagerRequest.setDontRetry(true);
                logger.info("Server told us that there is already another active device, not going to try registering private chat keys again");
                LanvodexApplication.getInstance().trackMixPanelEvent("private_chats_device_limit_reached", null);
                break;
            case LanvodexSignalConstants.SERVER_ERROR:
                //  Use same message for both 400 and 500
            case LanvodexSignalConstants.RATE_LIMITED:
                LanvodexApplication.getInstance().getPreferences()
                        .write("e2e_regKeys_err_msg", LanvodexApplication.getContext().getString(R.string.e2e_failure_msg));
                sessionManagerRequest.setDontRetry(false);
                break;
            // Unknown codes store the message and are reported, but the request's retry setting is
            // left as it was.
            default:
                LanvodexApplication.getInstance().getPreferences()
                        .write("e2e_regKeys_err_msg", LanvodexApplication.getContext().getString(R.string.e2e_failure_msg));
                ErrorReporter.log("Unknown error code during key registration " + errCode);
                ErrorReporter.report(new Exception("Unknown error occurred when attempting to register keys for private chats"));
                break;
        }

        // The message stays empty when msg is not JSON or has no error field.
        String errorMsg = "";
        try {
            errorMsg = (new JSONObject(msg)).getString("error");
        } catch (JSONException e) {}
        SessionManager.RequestResult result = new SessionManager.RequestResult(false, errorMsg, errCode);
        MessageBroker.postMessage("key_registration_request_complete", result, false);
    }


    @Override
    public void didReceiveJSONObject(SessionManagerRequest sessionManagerRequest, JSONObject jsonObject) {
        LanvodexEncryptionCode.getInstance().flagKeyRegistrationRequestFinished();
        // A null body returns without posting any result.
        if (jsonObject == null) {
            return;
        }

        try {
            String lanvodexSignalDeviceId = jsonObject.getString("signal_device_id");
            LanvodexEncryptionCode.getInstance().activatePrivateChats(lanvodexSignalDeviceId);
        } catch (Exception e) {
            logger.error("Failed to parse register keys response: " + Log.getStackTraceString(e));
            SessionManager.RequestResult result = new SessionManager.RequestResult(false, "", -1);
            MessageBroker.postMessage("key_registration_request_complete", result, false);
        }
    }

}
