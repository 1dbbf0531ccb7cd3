/*
 * Handles the server's reply to a request that unlinks one device or all other devices, and
 * reports back through a weakly held LogoutDevice. On success it removes the local session of each
 * unlinked device, keyed by the user's id and the numeric device id, before calling handleSuccess.
 * A failed_ids array in a JSON reply is reported as PARTIAL_SUCCESS. A failure is logged, tracked
 * and passed on with its status code. The enum given to the constructor chooses which path runs.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.iterators.ArrayIterator;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.whispersystems.libsignal.SignalProtocolAddress;

public class LogoutOtherDevicesDelegate extends SimpleRVNetClientDelegate {
    /**
     * HTTP status codes for this request; PARTIAL_SUCCESS and NOT_SENT are negative, so they
     * cannot match a real status.
     */
    public static final int SUCCESS = 204;
    public static final int MISSING_FIELDS = 400;
    public static final int INVALID_SESSION = 402;
    public static final int NOT_ALLOWED = 403;
    public static final int NOT_FOUND = 404;
    public static final int SERVER_ERROR = 500;
    public static final int RATE_LIMITED = 503;
    public static final int PARTIAL_SUCCESS = -2;
    public static final int NOT_SENT = -1;
    private RVLog logger = new RVLog("LogoutOtherDevicesDelegate");
    private LinkedDevice   linkedDevices[] = null;
    private LinkedDevice linkedDevice = null;
    private WeakReference<LogoutDevice> logoutDeviceWeakReference;
    private final String failedIdsKey = "failed_ids";

    private LogoutDevice.LogoutDeviceEnum logoutDeviceEnum;

    /**
     * Use with ALL: the multi-device paths iterate linkedDevices, and the single-device field
     * stays null.
     */
    public LogoutOtherDevicesDelegate(LinkedDevice[] linkedDevices, WeakReference<LogoutDevice> logoutDeviceWeakReference, LogoutDevice.LogoutDeviceEnum logoutDeviceEnum) {
        this.linkedDevices = linkedDevices;
        this.logoutDeviceWeakReference = logoutDeviceWeakReference;
        this.logoutDeviceEnum = logoutDeviceEnum;
    }

    /**
     * Use with ONE: the single-device paths dereference linkedDevice, which is null after the
     * array constructor.
     */
    public LogoutOtherDevicesDelegate(LinkedDevice linkedDevice, WeakReference<LogoutDevice> logoutDeviceWeakReference, LogoutDevice.LogoutDeviceEnum logoutDeviceEnum) {
        this.linkedDevice = linkedDevice;
        this.logoutDeviceWeakReference = logoutDeviceWeakReference;
        this.logoutDeviceEnum = logoutDeviceEnum;
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest req, JSONObject rspJSON) {
        JSONArray failedIds = rspJSON.optJSONArray(failedIdsKey);
        List<String> deviceIds = new ArrayList<>();
        // Any failed_ids array, even an empty one, is reported as PARTIAL_SUCCESS; a reply without
        // the key triggers no callback here.
        if (failedIds != null) {
            int size = failedIds.length();
            for (int i = 0; i < size; i++) {
                String str = failedIds.optString(i);
                if (!StringUtils.isEmpty(str)) {
                    deviceIds.add(str);
                }
            }
            LogoutDevice logoutDevice = logoutDeviceWeakReference.get();
            if (logoutDevice != null)
                logoutDevice.handleFailure(PARTIAL_SUCCESS, logoutDeviceEnum);
        }
    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest req, int statusCode, String inputStream) {
        // The path is chosen by the enum, not by which device field is set.
        if(logoutDeviceEnum.equals(LogoutDevice.LogoutDeviceEnum.ALL)) {
            handleMultiDeviceSuccess(inputStream);
        } else {
            handleSingleDeviceSuccess();
        }
        return null;
    }

    private void handleMultiDeviceSuccess( String inputStream) {
        ArrayIterator<LinkedDevice> iterator = new ArrayIterator<>(linkedDevices);
        while (iterator.hasNext()) {
            LinkedDevice linkedDevice = iterator.next();
            // getDeviceId must hold an integer string, or Integer.parseInt throws
            // NumberFormatException and the loop stops before handleSuccess.
            SignalProtocolAddress address = new SignalProtocolAddress(SessionManager.getInstance().getUserId(),
                    Integer.parseInt(linkedDevice.getDeviceId()));
            LanvodexEncryptionCode.getInstance().removeSpy(address);
        }

        LogoutDevice logoutDevice = logoutDeviceWeakReference.get();
        if (logoutDevice != null) {
            // Success is reported only for an empty body, such as a 204 reply; a body with content
            // gets no success callback from this method.
            if (StringUtils.isEmpty(inputStream))
                logoutDevice.handleSuccess(logoutDeviceEnum);
        }
    }
    /**
     * Removes the one device's session, then reports success whenever the callback is still
     * reachable.
     */
    private void handleSingleDeviceSuccess() {
        SignalProtocolAddress address = new SignalProtocolAddress(SessionManager.getInstance().getUserId(),
                Integer.parseInt(linkedDevice.getDeviceId()));
        LanvodexEncryptionCode.getInstance().removeSpy(address);
        LogoutDevice logoutDevice = logoutDeviceWeakReference.get();
        if (logoutDevice != null)
            logoutDevice.handleSuccess(logoutDeviceEnum);

    }
    private void handleSingleDeviceFailure(int statusCode)
    {
        String message = "SingleDevice Unlink Failure : ";
        message = message+linkedDevice.getDeviceDetail()+" "+linkedDevice.getDeviceId()+
                " status-code: "+statusCode;
        ErrorReporter.log(message);
    }
    private void handleMultiDeviceFailure(int statusCode)
    {
        ArrayIterator<LinkedDevice> iterator = new ArrayIterator<>(linkedDevices);
        StringBuilder fcMessage = new StringBuilder("MultiDevice Unlink failure :");

        while (iterator.hasNext()) {
            LinkedDevice linkedDevice = iterator.next();
            fcMessage.append(linkedDevice.getDeviceDetail() + " " + linkedDevice.getDeviceId() +
                    " status-code: " + statusCode);
        }
        ErrorReporter.log(fcMessage.toString());
    }

    @Override
    public void didFailWithError(SessionManagerRequest req, String errorMsg, int statusCode) {
        // A 403 marks the request so that it is not retried.
        if(statusCode == NOT_ALLOWED) {
            req.setDontRetry(true);
        }

        if(logoutDeviceEnum.equals(LogoutDevice.LogoutDeviceEnum.ALL)) {
            handleMultiDeviceFailure(statusCode);
        } else {
            handleSingleDeviceFailure(statusCode);
        }

        // type is "all" or "one" from mpProp; a JSONException is ignored and the event is still
        // sent.
        JSONObject props = new JSONObject();
        try {
            props.put("type", logoutDeviceEnum.mpProp);
        } catch (JSONException e) {

        }

        LanvodexApplication.getInstance().trackMixPanelEvent("linked_devices_unlink_fail", props);

        // Notified last, after logging and tracking, and only if the LogoutDevice is still
        // reachable.
        LogoutDevice logoutDevice = logoutDeviceWeakReference.get();
        if (logoutDevice != null)
            logoutDevice.handleFailure(statusCode, logoutDeviceEnum);
    }

}
