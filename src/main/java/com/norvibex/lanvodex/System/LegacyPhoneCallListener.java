/*
 * Watches the device call state through the PhoneStateListener API and republishes it on
 * MessageBroker under INCOMING_CALL: true while ringing or off hook, and false when idle.
 * registerListenerForIncomingCall attaches the telephony listener once, on the UI thread, and then
 * subscribes the caller's observer through MessageBroker, whose executor delivers each update. The
 * last reported state is kept so that isPhoneCallActive can answer without asking the system. The
 * coroutine-based methods of the interface are not supported here and throw
 * IllegalAccessException.
 */
package com.norvibex.lanvodex.System;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.telephony.PhoneAccountUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

public class LegacyPhoneCallListener implements PhoneCallListenerInterface {
    static RVLog logger = new RVLog("PhoneListener");
    private PhoneStateListener mListener;
    /**
     * Guards the one-time telephony registration in registerListenerForIncomingCall.
     */
    private final AtomicBoolean init = new AtomicBoolean(false);
    /**
     * Starts idle, so isPhoneCallActive returns false until the first state callback arrives.
     */
    int state = TelephonyManager.CALL_STATE_IDLE;

    @Inject
    LegacyPhoneCallListener() {}

    @MainThread
    private void initListener() {
        // The anonymous listener is reused, so repeated calls register the same object with
        // TelephonyManager.
        if(mListener == null) {
            mListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int s, String incomingNumber) {
                    LegacyPhoneCallListener.this.onCallStateChanged(s, incomingNumber);
                }
            };
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) LanvodexApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void addSupervisorScope(@NonNull CoroutineScope coroutineScope) throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    public void onCallStateChanged(int _state, String incomingNumber) {
        // When PhoneAccountUtils reports a call in progress, nothing is posted and state keeps its
        // previous value.
        if(PhoneAccountUtils.Companion.isPhoneCallInProgress(LanvodexApplication.getContext())) {
            return;
        }

        switch (_state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // Posted with keepOnQueue false, so if no observer is registered yet the update is
                // dropped rather than queued.
                MessageBroker.postMessage(MessageBroker.INCOMING_CALL, true, false);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                MessageBroker.postMessage(MessageBroker.INCOMING_CALL, true, false);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                MessageBroker.postMessage(MessageBroker.INCOMING_CALL, false, false);
                break;
        }
        state = _state;
    }

    @Override
    public boolean isPhoneCallActive() {
        return state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    @Override
    public void registerListenerForIncomingCall(@NonNull NativeMessageObserver observer, @NonNull String key) {
        if(!init.get()) {
            // The listener is attached asynchronously on the UI thread, so a call state change can
            // occur before it starts listening.
            LanvodexApplication.getInstance().runOnUiThread(this::initListener);
            init.set(true);
        }

        MessageBroker.registerObserverForNativeMessage(observer, MessageBroker.INCOMING_CALL, true);
    }

    @Override
    public void unRegisterListenerForIncomingCall(@NonNull NativeMessageObserver observer) {
        // Only the broker subscription is dropped; the telephony listener stays attached.
        MessageBroker.registerObserverForNativeMessage(observer, MessageBroker.INCOMING_CALL, false);
    }

    @Override
    public void unRegisterListenerForIncomingCall(@NonNull String key) {
        throw sneakyThrow(new IllegalAccessException());
    }

    @Nullable
    @Override
    public Object subscribeToIncomingAudioPlayback(@NonNull Context context, @NonNull String filter, @NonNull Function1<? super PhoneCallState, Boolean> block, @NonNull Function1<? super Throwable, Unit> onCancel, @NonNull Continuation<? super Unit> continuation) {
        throw sneakyThrow(new IllegalAccessException());
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
