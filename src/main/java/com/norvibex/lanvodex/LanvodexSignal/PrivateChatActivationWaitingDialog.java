/*
 * Shows a non-cancelable loading dialog while a device key registration is in progress. It
 * subscribes to the "key_registration_request_complete" message from onStart until onStop. When
 * the message arrives, a runnable that runs only if the activity is still alive closes the dialog.
 * On success it calls activatePrivateChatIcon on the ActivateDevice, if one was set. On failure it
 * shows an error dialog holding the request's error text.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.UIHelpers.SimpleAlertStringMessageDialog;
import com.norvibex.lanvodex.UIHelpers.SimpleLoadingDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;

/**
 * Description
 * Activation waiting loading dialog.
 * It waits for the device activation result.
 * If it succeeds activates the private chat icon.
 * If fails shows an error message.
 */
public class PrivateChatActivationWaitingDialog extends SimpleLoadingDialog implements NativeMessageObserver {
    private ActivateDevice activateDeviceImpl = null;

    public PrivateChatActivationWaitingDialog () {
        super(R.string.activating_private_chats, false);
    }

    public void setActivateDeviceImpl(ActivateDevice impl) {
        activateDeviceImpl = impl;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a completion message that arrives while
        // the dialog is stopped is not handled here.
        MessageBroker.registerObserverForNativeMessage(this, "key_registration_request_complete", true, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        MessageBroker.registerObserverForNativeMessage(this, "key_registration_request_complete", false);
    }

    @Override
    public void handleMessage(String type, Object object) {
        switch (type) {
            case "key_registration_request_complete": {
                SessionManager.RequestResult requestResult = (SessionManager.RequestResult) object;
                // The message payload is cast to SessionManager.RequestResult, and the UI work
                // runs only if the activity is still alive.
                ActivityUtils.runActionIfActivityAlive(getActivity(), new PrivateChatActivationResultRunnable(requestResult));
                break;
            }
        }
    }

    private class PrivateChatActivationResultRunnable implements Runnable {
        private final SessionManager.RequestResult result;

        public PrivateChatActivationResultRunnable(final SessionManager.RequestResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            // The loading dialog is dismissed first on both outcomes, so the error dialog never
            // appears on top of it.
            PrivateChatActivationWaitingDialog.this.dismiss();

            if (result.success) {
                if (activateDeviceImpl != null) {
                    activateDeviceImpl.activatePrivateChatIcon();
                }
            } else {
                // The error dialog takes its message from result.error, with a fixed string
                // resource passed to its constructor.
                PrivateChatErrorActivationDialog newFragment = new PrivateChatErrorActivationDialog();
                newFragment.setErrorMessage(result.error);
                newFragment.show(getActivity().getSupportFragmentManager(), "PrivateChatErrorActivationDialog");
            }
        }
    }

    public static class PrivateChatErrorActivationDialog extends SimpleAlertStringMessageDialog {
        private static final String TAG = "PrivateChatErrorActivationDialog";

        public PrivateChatErrorActivationDialog () {
            super(R.string.private_chat_activate_error_msg);
        }

    }
}
