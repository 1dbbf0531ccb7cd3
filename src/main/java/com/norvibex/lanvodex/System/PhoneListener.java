/*
 * Keeps one PhoneStateListener that registers for call-state changes when it is first created. On
 * each change it posts an "incoming call" message to MessageBroker: FALSE when idle, TRUE when
 * ringing or off-hook. It also records the state so that callActive can answer later without
 * querying TelephonyManager.
 */
package com.norvibex.lanvodex.System;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norvibex.lanvodex.Utils.RVLog;

public class PhoneListener extends PhoneStateListener {

    private static volatile PhoneListener instance = null;
    static RVLog logger = new RVLog("PhoneListener");
    /**
     * Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE, so callActive is false until the
     * first callback arrives.
     */
    int state = 0;

    private PhoneListener() {
        TelephonyManager telManager = (TelephonyManager) LanvodexApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * Synchronized so that concurrent first calls cannot create, and so register, two listeners.
     */
    public static synchronized PhoneListener getInstance() {
        if (instance == null) {
            instance = new PhoneListener();
        }
        return instance;
    }

    @Override
    public void onCallStateChanged(int state,String incomingNumber){
        switch(state){
            case TelephonyManager.CALL_STATE_IDLE:
                MessageBroker.postMessage("incoming call", Boolean.FALSE, false);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            // Both off-hook and ringing count as an active call, here and in callActive.
            case TelephonyManager.CALL_STATE_RINGING:
                MessageBroker.postMessage("incoming call", Boolean.TRUE, false);
                break;
        }
        this.state = state;
    }

    public boolean callActive() {
        return this.state == TelephonyManager.CALL_STATE_RINGING || this.state == TelephonyManager.CALL_STATE_OFFHOOK;
    }
}
