package com.norvibex.lanvodex.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable list of bytes. size counts the valid bytes; the backing array can be larger.
 */
public class ByteArrayList {
    private static final int DEFAULT_CAPACITY = 1024;

    private byte[] buffer;
    private int size;

    public ByteArrayList() {
        this(DEFAULT_CAPACITY);
    }

    public ByteArrayList(int initialCapacity) {
        buffer = new byte[Math.max(1, initialCapacity)];
        size = 0;
    }

    public void appendBytes(byte[] bytes) {
        appendBytes(bytes, 0, bytes.length);
    }

    public void appendBytes(byte[] bytes, int offset, int length) {
        if (length <= 0) {
            return;
        }
        if (size + length > buffer.length) {
            // At least doubles, so repeated small appends stay cheap.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + length));
        }
        System.arraycopy(bytes, offset, buffer, size, length);
        size += length;
    }

    /**
     * A copy holding exactly the valid bytes.
     */
    public byte[] getContents() {
        return Arrays.copyOf(buffer, size);
    }

    public int size() {
        return size;
    }

    /**
     * Zeroes the bytes held so far and empties the list; the capacity is kept.
     */
    public void wipe() {
        Arrays.fill(buffer, 0, size, (byte) 0);
        size = 0;
    }

    /**
     * The valid bytes decoded as UTF-8.
     */
    @Override
    public String toString() {
        return new String(buffer, 0, size, StandardCharsets.UTF_8);
    }
}
