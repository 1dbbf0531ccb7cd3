/*
 * Starts emoji font support on a background thread so the caller returns at once; a null context
 * ends the call before any thread is started.
 */
package com.norvibex.lanvodex.System;

import android.content.Context;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.norvibex.lanvodex.Utils.RVLog;

public class EmojiCompatInitializer {
    public static void initialize(Context context) {
        if (context == null) {
            new RVLog("EmojiCompatInitializer");
            return;
        }

        new Thread(() -> {
            try {
                FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(context);
                // DefaultEmojiCompatConfig.create returns null when no compatible font provider is
                // found on the device, and in that case EmojiCompat is left uninitialized.
                if (config != null) {
                    EmojiCompat.init(config);
                    new RVLog("EmojiCompatInitializer");
                } else {
                    new RVLog("EmojiCompatInitializer");
                }
            } catch (Exception e) {
                new RVLog("EmojiCompatInitializer");
            }
        }).start();
    }
}
