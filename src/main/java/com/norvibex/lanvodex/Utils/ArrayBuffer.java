/*
 * A growable byte buffer: appended bytes go after the current length kept in index, and the
 * backing array grows in 4096-byte steps. wipe, setLength and slideLeft only move or shift within
 * that length and never shrink the array. toArray hands out the backing array itself with a zero
 * byte written just past the data, so callers read length() bytes from it.
 */
package com.norvibex.lanvodex.Utils;

import java.util.Arrays;

public class ArrayBuffer {
    static RVLog logger = new RVLog("ArrayBuffer");
    byte[] buffer;
    int index;
    int initial;

    public ArrayBuffer(int initial) {
        buffer = null;
        index = 0;
        this.initial = initial;
        buffer = new byte[initial];
    }

    public void wipe()
    {
        index = 0;
    }

    public void appendBytes(byte[] incomingArray, int incomingLength) {
        appendBytes(incomingArray, 0, incomingLength);
    }

    public void appendBytes(byte[] incomingArray, int offset, int incomingLength) {
        // Growth rounds up to a multiple of 4096: with index 4000 and 200 incoming in a 4096-byte
        // array, (4200 + 4096) & ~4095 = 8192. The >= test always leaves at least one spare byte
        // for toArray's terminator.
        if (index + incomingLength >= buffer.length) {
            // Expand the buffer by our slop factor anytime it goes over.
            int tSlopFactor = 1024 * 4;
            buffer = Arrays.copyOf(buffer, (index + incomingLength + tSlopFactor) & ~(tSlopFactor - 1));
        }

        System.arraycopy(incomingArray, offset, buffer, index, incomingLength);
        index = Math.max(0, index + incomingLength);
    }

    public byte[] toArray() {
        // Ensure that there is some headroom for external code to push a null terminator in...if it needs to.
        if (index >= buffer.length) {
            index = buffer.length - 1;
        }
        if (index < 0) {
            index = 0;
        }

        if (index < buffer.length && buffer.length > 0) {
            buffer[index] = (byte) 0;
        }
        return buffer;
    }

    public int length() {
        return index;
    }

    /**
     * Drops the first length bytes by moving the rest to the front. length must be between 0 and
     * length(), or arraycopy throws.
     */
    public void slideLeft(int length) {
        System.arraycopy(buffer, length, buffer, 0, (index - length));
        index = Math.max(0, index - length);
    }

    public void setLength(int _index)
    {
        // Only the end marker moves. Bytes up to a larger new length are whatever the array
        // already held.
        index = Math.max(0, _index);
    }
}
