/*
 * Media encryption keys plus an HMAC key that stays null until set; the getter returns the same
 * array that was set.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public class AudioRecorderEncryptionKeys extends MediaEncryptionKeys {
    private byte[] hmacKey = null;
    public byte[] getHmacKey() {
        return hmacKey;
    }
    public void setHmacKey(byte[] hmacKey) {
        this.hmacKey = hmacKey;
    }
}
