/*
 * Parses vendor-specific headset event broadcasts for company id 85 and starts audio recording
 * when button type 3 is reported. AUDIO events move a per-instance index through LOOP_SEQUENCE,
 * which resets on a mismatch or after a full match; BUTTON events also reset it. Matching ordered
 * broadcasts are aborted. Recording is started by checking the setting on a background job and
 * then starting it on the UI thread.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.Set;

class PlantronicsReceiver extends BroadcastReceiver  {

    private final RVLog logger = new RVLog("PlantronicsReceiver");
    /**
     * Equals the category BroadcastReceiverPTTImpl builds when given 85.
     */
    private static final String PLANTRONICS_VENDOR_SPECIFIC_CATEGORY = "android.bluetooth.headset.intent.category.companyid.85";
    // sequence of AUDIO event values tracked across consecutive events
    private static int[] LOOP_SEQUENCE = {110808, 10808, 10808};
    /**
     * Counts how far the AUDIO values have followed LOOP_SEQUENCE. Trace: 110808 gives 1, 10808
     * gives 2, and 10808 gives 3, which wraps to 0. Any other value resets it to 0.
     */
    private int loopIndex = 0;

    @Override
    public void onReceive(Context context, Intent intent)   {
        final String action = intent.getAction();

        if ("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(action))    {
            final BaseBundle extras = intent.getExtras();

            final Set<String> categories = intent.getCategories();

            boolean buttonPressedAndConsumed = false;

            // Events without this category are not parsed or aborted, and they leave
            // buttonPressedAndConsumed false.
            if ( (categories != null) && categories.contains(PLANTRONICS_VENDOR_SPECIFIC_CATEGORY)) {
                // The args array is expected to hold the family string at index 0 and an Integer
                // at index 1.
                final Object[] o = extras != null
                        ? (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS")
                        : null;

                if (o != null)	{
                    try {
                        String eventFamily = (String) o[0];
                        switch (eventFamily) {
                            case "BUTTON":
                                int buttonType = (Integer) o[1];

                                // only button type 3 starts recording
                                buttonPressedAndConsumed = buttonType == 3;
                                loopIndex = 0;
                                break;
                            case "AUDIO":
                                int mAudioType = (Integer) o[1];

                                if (mAudioType == LOOP_SEQUENCE[loopIndex]) {

                                    loopIndex = loopIndex + 1;

                                    if (loopIndex >= LOOP_SEQUENCE.length) {
                                        loopIndex = 0;
                                    }
                                } else {
                                    loopIndex = 0;
                                }

                                break;
                        }
                    }catch (ClassCastException e) {
                        ErrorReporter.report(e);
                        Utils.showButtonUnrecognized();
                    }
                }
                // abortBroadcast applies only to ordered broadcasts, where it stops later
                // receivers from getting the event.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }

            if (buttonPressedAndConsumed)   {
                // The setting is read off the receiver's thread. Only startAudioRecording is sent
                // to the UI thread.
                final Runnable r = () -> {
                    if ( Utils.isSendAudioUsingBluetoothDeviceEnabled() )  {
                        final Runnable uiRunnable = new Runnable() {
                            @Override
                            public void run() {
                                AudioUtils.getInstance().startAudioRecording(LanvodexApplication.getContext(), "");
                            }
                        };
                        LanvodexApplication.getInstance().runOnUiThread(uiRunnable);
                    }

                };

                LanvodexApplication.getInstance().submitGeneralBackgroundJob( r );
            }
        }
    }
}
