/*
 * Declares the contract for sending a text message to a thread with an optional sender and report
 * string, and fixes a shared limit value of 2000.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TextMessageUtilities
{
    public static final int TEXT_MESSAGE_LIMIT = 2000;

    void sendTextMessage(@NonNull String message,
                         @NonNull String threadId,
                         @Nullable String from,
                         @Nullable String reportString);

}
