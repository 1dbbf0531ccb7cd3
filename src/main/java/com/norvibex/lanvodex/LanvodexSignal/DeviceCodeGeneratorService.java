/*
 * Background job that uses libsignal to compute device consistency data for the current user's
 * linked devices. onHandleWork reads a request code from the intent. The send request builds a
 * commitment over the linked devices' identity keys plus the local key and signs it. It then
 * stores the signed message under the local device id and posts it Base64-encoded to the
 * note-to-self thread. The code request rebuilds the commitment, verifies each linked device's
 * stored message against it and turns all signatures into a displayable code. Outcomes go back
 * through an optional ResultReceiver as running, finished or error status codes.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.billing.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidMessageException;
import org.whispersystems.libsignal.devices.DeviceConsistencyCodeGenerator;
import org.whispersystems.libsignal.devices.DeviceConsistencyCommitment;
import org.whispersystems.libsignal.devices.DeviceConsistencySignature;
import org.whispersystems.libsignal.protocol.DeviceConsistencyMessage;

public class DeviceCodeGeneratorService extends JobIntentService {

    private static RVLog logger = new RVLog("DeviceCodeGeneratorService");
    private static final String resultReceiverKey = "receiver";
    private volatile int mStatus = STATUS_RUNNING;
    /**
     * Running is sent both while work proceeds and when there is nothing to compare yet, such as
     * no linked devices or no stored keys.
     */
    public static final int STATUS_RUNNING = 5;
    public static final int STATUS_FINISHED = 6;
    public static final int STATUS_ERROR = 4;
    public static final String deviceCodeKey = "device_code";
    public static final String errorMsgKey = "error_msg";
    private static final String requestIntentKey = "code_gen_req_key";
    /**
     * Default when the intent carries no request code, which falls through to the logged
     * unknown-request branch.
     */
    private static final int UNDEFINED =  3;
    private static final int SEND_DCM_MESSAGE = 1;
    private static final int GET_DEVICE_CODE = 2;

    /**
     * JobIntentService needs every enqueue for this class to use this same id.
     */
    static final int JOB_ID = 1000;

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, DeviceCodeGeneratorService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // The receiver may be null, because sendComputeDCMIntent never adds one; every report
        // helper skips a null receiver.
        ResultReceiver receiver = intent.getParcelableExtra(resultReceiverKey);
        int codeGenerationRequest = intent.getIntExtra(requestIntentKey, UNDEFINED);
        switch (codeGenerationRequest) {
            case SEND_DCM_MESSAGE:
                computeAndSendDCM(receiver);
                break;
            case  GET_DEVICE_CODE:
                getDeviceCode(receiver);
                break;
            case UNDEFINED:
            default:
                logger.error("Unknown request");
        }
    }

    private void computeAndSendDCM(ResultReceiver receiver) {
        IdentityKeyPair identityKeyPair = LanvodexEncryptionCode.getInstance().getIdentityKeyPair();
        if (identityKeyPair == null) {
            reportError(receiver);
            return;
        }
        String userId = SessionManager.getInstance().getUserId();

        // A null commitment means the helper has already reported running or error, so nothing is
        // saved or sent.
        DeviceConsistencyCommitment commitment = calculateDeviceCommitment(receiver);
        if (commitment == null) {
            return;
        }

        DeviceConsistencyMessage localMessage = new DeviceConsistencyMessage(commitment, identityKeyPair);

        // The local message is stored under the user id and the local signal device id before
        // sending, so the record exists even if the send below throws.
        LanvodexSignalDCMUtils.saveDCMForDevice(
                userId
                , String.valueOf(LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId())
                , localMessage.getSerialized()
                , -1L);

        // Any failure while sending is logged and reported as an error rather than thrown out of
        // the job.
        try {
            sendNoteToSelf(localMessage);
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            reportError(receiver);
        }
    }

    /**
     * Returns null after reporting running when there are no linked devices or none of them has a
     * key, and after reporting error when the generation number or a key lookup fails.
     */
    private DeviceConsistencyCommitment calculateDeviceCommitment(ResultReceiver receiver) {
        final List<LinkedDevice> linkedDevices = LanvodexEncryptionCode.getInstance().getLinkedDevices();
        if (CollectionUtils.isEmpty(linkedDevices)) {
            reportRunning(receiver);
            return null;
        }

        int generation;
        try {
            generation = LanvodexSignalUtils.getGenerationNumber();
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
            reportError(receiver);
            return null;
        }

        Iterator<LinkedDevice> iterator = linkedDevices.iterator();
        String userId = SessionManager.getInstance().getUserId();
        List<IdentityKey> identityKeys = new ArrayList<>();
        while (iterator.hasNext()) {
            LinkedDevice device = iterator.next();
            try {
                IdentityKey deviceIdentityKey = LanvodexEncryptionCode.getInstance().getIdentitykeyForUser(userId, device.getDeviceId());
                // A device with no stored identity key is skipped rather than treated as a
                // failure.
                if (deviceIdentityKey != null) {
                    identityKeys.add(deviceIdentityKey);
                }
            } catch (InvalidKeyException ex) {
                // One invalid key aborts the whole commitment.
                reportError(receiver);
                return null;
            }
        }
        // Example: three linked devices with no stored keys leave this list empty, so the result
        // is running rather than a commitment over the local key alone.
        if (identityKeys.isEmpty()) {
            reportRunning(receiver);
            return null;
        }

        identityKeys.add(LanvodexEncryptionCode.getInstance().getIdentityKeyPair().getPublicKey());

        Collections.shuffle(identityKeys);

        return new DeviceConsistencyCommitment(generation, identityKeys);
    }

    /**
     * Sends the serialized message as Base64 text to the user's note-to-self thread, tagged with
     * the local signal device id; the last two arguments are null.
     */
    private void sendNoteToSelf(DeviceConsistencyMessage localMessage) {
        String noteToSelfThreadId = Utils.getNoteToSelfThreadId();
        String deviceIdToSelf = LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId();
        BasicMessagingDefaultImpl.getInstance()
                .sendDCMMessage(Base64.encode(localMessage.getSerialized()), noteToSelfThreadId, deviceIdToSelf, null, null);
    }

    /**
     * A null code means generateDeviceCode has already reported running or error, so only a real
     * code is reported as finished.
     */
    private void getDeviceCode(ResultReceiver receiver) {
        String deviceCode = generateDeviceCode(receiver);
        if (deviceCode != null) {
            reportCode(receiver, deviceCode);
        }
    }

    private void reportCode(ResultReceiver receiver, String deviceCode) {

        Bundle codeBundle = new Bundle();
        if (receiver != null) {
            codeBundle.putString(deviceCodeKey, deviceCode);

            receiver.send(STATUS_FINISHED, codeBundle);
        }
    }

    private void reportRunning(ResultReceiver receiver) {
        if (receiver != null) {
            receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        }
    }

    private void reportError(ResultReceiver receiver) {
        Bundle codeBundle = new Bundle();
        if (receiver != null) {
            // Carries a string resource id, not text, so the receiver must resolve it.
            codeBundle.putInt(errorMsgKey, R.string.device_code_generation_failed);

            receiver.send(STATUS_ERROR, codeBundle);
        }
    }


    /**
     * Builds the same kind of commitment as calculateDeviceCommitment, then collects a verified
     * signature from each device's stored message plus a fresh local one. It passes them to the
     * libsignal code generator. Unlike the send path, finding no linked keys does not stop it, and
     * the commitment then covers only the local key.
     */
    private String generateDeviceCode(ResultReceiver receiver) {
        String userId = SessionManager.getInstance().getUserId();
        List<LinkedDevice> linkedDevices = LanvodexEncryptionCode.getInstance().getLinkedDevices();
        if (CollectionUtils.isEmpty(linkedDevices)) {
            reportRunning(receiver);
            return null;
        }

        int generation;
        try {
            generation = LanvodexSignalUtils.getGenerationNumber();
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
            reportError(receiver);
            return null;
        }

        List<IdentityKey> identityKeys = new ArrayList<>();
        // Pairs each found key with its device id so that device's stored message can be fetched
        // later. If two devices share an id, the list holds both keys but the map keeps only the
        // later one.
        Map<String, IdentityKey> prioirityMap = new HashMap<>();

        for (LinkedDevice device : linkedDevices) {
            try {
                IdentityKey deviceIdentityKey = LanvodexEncryptionCode.getInstance().getIdentitykeyForUser(userId, device.getDeviceId());
                if (deviceIdentityKey != null) {
                    identityKeys.add(deviceIdentityKey);
                    prioirityMap.put(device.getDeviceId(), deviceIdentityKey);
                }
            } catch (InvalidKeyException ex) {
                reportError(receiver);
                return null;
            }
        }

        // The key pair is checked here because it may be null.
        if (LanvodexEncryptionCode.getInstance().getIdentityKeyPair() == null) {
            reportError(receiver);
            return null;
        }
        identityKeys.add(LanvodexEncryptionCode.getInstance().getIdentityKeyPair().getPublicKey());

        Collections.shuffle(identityKeys);

        DeviceConsistencyCommitment commitment = new DeviceConsistencyCommitment(generation, identityKeys);

        List<DeviceConsistencySignature> signatures = new ArrayList<>();
        Iterator<Map.Entry<String, IdentityKey>> entries = prioirityMap.entrySet().iterator();
        while (entries.hasNext()) {

            Map.Entry<String, IdentityKey> keyEntrySet = entries.next();
            // A device with no stored message still counts in the commitment but adds no
            // signature.
            byte[] serialized = LanvodexSignalDCMUtils.getDCMForDevice(userId, keyEntrySet.getKey());
            if (serialized == null) {
                continue;
            }

            DeviceConsistencyMessage msg;
            try {
                // libsignal throws InvalidMessageException when the stored message does not verify
                // against this commitment and the device's key.
                msg = new DeviceConsistencyMessage(commitment, serialized, keyEntrySet.getValue());
                signatures.add(msg.getSignature());
            } catch (InvalidMessageException e) {
                LanvodexApplication.getInstance().trackMixPanelEvent("dcm_invalid", null);
                logger.error(UtilsTrace.printStackTrace(e));
                logger.error("Dcm calculation failed for " + keyEntrySet.getKey());
                ErrorReporter.log("Dcm calculation failed for " + keyEntrySet.getKey());
                ErrorReporter.report(e);
                reportError(receiver);
                return null;
            }
        }

        // The key pair is fetched and null-checked again before it is used to sign.
        IdentityKeyPair localValue = LanvodexEncryptionCode.getInstance().getIdentityKeyPair();
        if (localValue == null) {
            reportError(receiver);
            return null;
        }

        DeviceConsistencyMessage localMessage = new DeviceConsistencyMessage(commitment, localValue);
        signatures.add(localMessage.getSignature());

        // Example: linked devices A and B both have keys, but only A has a stored message, so the
        // commitment covers A, B and the local key while the signatures are A's and the local one.
        return DeviceConsistencyCodeGenerator.generateFor(commitment, signatures);
    }

    public static void sendComputeDCMIntent(Context context) {
        Intent comouteDCMIntent = new Intent(context, DeviceCodeGeneratorService.class);
        comouteDCMIntent.putExtra(DeviceCodeGeneratorService.requestIntentKey, SEND_DCM_MESSAGE);
        // From Android O, background service starts are restricted, so the job queue is used there
        // and a plain service start is used below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DeviceCodeGeneratorService.enqueueWork(context, comouteDCMIntent);
        } else {
            context.startService(comouteDCMIntent);
        }
    }

    public static void sendGenerateDeviceCodeIntent(Context context, ResultReceiver receiver) {
        Intent getCodeIntent = new Intent(context, DeviceCodeGeneratorService.class);
        getCodeIntent.putExtra(DeviceCodeGeneratorService.requestIntentKey, GET_DEVICE_CODE);
        // The caller's receiver is attached so the code or the error comes back to it.
        getCodeIntent.putExtra(DeviceCodeGeneratorService.resultReceiverKey, receiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DeviceCodeGeneratorService.enqueueWork(context, getCodeIntent);
        } else {
            context.startService(getCodeIntent);
        }
    }
}
