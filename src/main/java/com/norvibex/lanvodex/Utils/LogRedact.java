/*
 * Replaces a string in log output with its length and an 8-hex-digit prefix of its SHA-256 digest,
 * so equal inputs can be matched across log lines without printing them.
 */
package com.norvibex.lanvodex.Utils;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class LogRedact {

    private static final String EMPTY_MARKER = "<empty>";
    private static final int HASH_BYTES = 4;

    private LogRedact() {
    }

    public static String lengthAndHash(@Nullable String value) {
        // Null and whitespace-only input give the same marker; otherwise the length counts the
        // UTF-16 chars of the untrimmed value.
        if (value == null || value.trim().isEmpty()) {
            return EMPTY_MARKER;
        }
        return "<len=" + value.length() + ", hash=" + shortHash(value) + ">";
    }

    private static String shortHash(String input) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(HASH_BYTES * 2);
            // Only the first HASH_BYTES (4) bytes of the digest are kept, giving 8 hex digits;
            // %02x zero-pads each byte, so 0x0a prints as 0a.
            for (int i = 0; i < HASH_BYTES; i++) {
                hex.append(String.format(Locale.US, "%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "unavailable";
        }
    }
}
