package com.norvibex.lanvodex.Intents;

import java.util.HashMap;
import java.util.Map;

/**
 * Push-to-talk keys of devices that report their PTT key with a broadcast of its own (carrying the
 * KeyEvent) instead of a media button. PTTActionArray maps each broadcast action to the key code
 * its KeyEvent carries; PTTKeyCodeArray maps that key code to the source name reported with the
 * recording.
 */
public class CustomKeyCodes {

    /** Key code of the dedicated PTT key sent with the android.intent.action.PTT.* broadcasts. */
    private static final int KEYCODE_PTT_KEY = 230;

    public static final Map<String, Integer> PTTActionArray = new HashMap<>();
    public static final Map<Integer, String> PTTKeyCodeArray = new HashMap<>();

    static {
        PTTActionArray.put("android.intent.action.PTT.down", KEYCODE_PTT_KEY);
        PTTActionArray.put("android.intent.action.PTT.up", KEYCODE_PTT_KEY);
        PTTKeyCodeArray.put(KEYCODE_PTT_KEY, "ptt_key");
    }
}
