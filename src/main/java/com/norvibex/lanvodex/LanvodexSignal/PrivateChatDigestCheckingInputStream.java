/*
 * Passes bytes through a SHA-256 MessageDigest and, once a read reports end of stream, compares
 * the digest with the expected hash, throwing IOException on a mismatch. The check happens only
 * when the stream is read to its end.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public final class PrivateChatDigestCheckingInputStream extends DigestInputStream {
    private final byte[] expectedSha256;
    /**
     * Set after the first successful comparison so that later end-of-stream reads skip the check.
     */
    private boolean verified;

    public PrivateChatDigestCheckingInputStream(@NonNull InputStream inputStream, @NonNull MessageDigest messageDigest, @NonNull byte[] expectedSha256) {
        super(inputStream, messageDigest);
        this.expectedSha256 = expectedSha256;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = super.read(buffer, offset, length);
        checkResult(result);
        return result;
    }

    private void checkResult(int result) throws IOException {
        // MessageDigest.digest() resets the digest, so comparing again on a second -1 would hash
        // empty input and fail; the flag prevents that.
        if (result == -1 && !verified) {
            if (!Arrays.equals(digest.digest(), expectedSha256)) {
                throw new IOException("SHA-256 didn't match for encrypted image!");
            }
            verified = true;
        }
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        checkResult(result);
        return result;
    }

    @Override
    public boolean markSupported() {
        // A reset would feed replayed bytes into the digest a second time and change the hash, so
        // marking is refused.
        return false; // mark()/reset() not supported on this stream
    }
}
