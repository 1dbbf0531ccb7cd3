package com.norvibex.lanvodex.contacts;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: a phone's SMS service for {@link SmsManager#divideMessage}, which Robolectric's SmsManager (sdk 35)
 * cannot reach without the system's SMS service. Splits the text as a GSM phone does: one part of up to 160
 * characters, or parts of 153 characters when it needs several. Sending stays Robolectric's (it records the message).
 */
@Implements(SmsManager.class)
public class SmsDeviceShadow extends ShadowSmsManager {
    /** The numbers of every single-part message sent (Robolectric keeps only the last). */
    public final List<String> sentTo = new CopyOnWriteArrayList<>();

    @Implementation
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        sentTo.add(to);
        super.sendTextMessage(to, sc, text, sent, delivered);
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += 153) parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        return parts;
    }
}
