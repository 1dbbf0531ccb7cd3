/*
 * Holds one audio frame in mutable fields: a type byte, payload size, time offset, byte offset and
 * a data buffer preallocated to MAX_PCM_FRAME_SIZE bytes. The constants give the frame duration,
 * size limits, sentinel type bytes and codec type ids. copy builds an independent frame with its
 * own buffer holding the first size bytes of the source.
 */
package com.norvibex.lanvodex.AudioControl;

@SuppressWarnings("unused")
public class AudioFrame {
    public static final long FRAME_TIME_MS = 20;
    public static final int LENGTH_OF_EOM_CONTROL_FRAME = 77;
    public static final int CODEC_CONTROL_FRAME_LENGTH = 64;

    public static final int MAX_PCM_FRAME_SIZE = 640;
    public static final int MAX_OPUS_DATA_SIZE = 35;
    public static final int OPUS_FRAME_HEADER_SIZE = 13;

    public static final byte NO_FRAME = (byte) -1;
    public static final byte TERMINATOR = (byte) -2;
    public static final byte CORRUPT = (byte) -3;

    public static final int CODEC_TYPE_PCM = 0;
    public static final int CODEC_TYPE_SPEEX = 3;
    public static final int CODEC_TYPE_SILK = 4;
    public static final int CODEC_TYPE_OPUS = 5;
    public static final int CODEC_TYPE_END = 6;
    public static final int CODEC_TYPE_REUSE = 7;

    private byte type;
    private int size;
    private long timeOffset;
    private int byteOffset;
    /**
     * Each new frame gets its own 640-byte buffer; setData swaps in the caller's array by
     * reference, without copying.
     */
    private byte[] data = new byte[MAX_PCM_FRAME_SIZE];

    StringBuilder hexDumper = new StringBuilder();

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public int getByteOffset() {
        return byteOffset;
    }

    public void setByteOffset(int byteOffset) {
        this.byteOffset = byteOffset;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The builder is a field kept between calls, so it is cleared first. It always dumps the
        // first 16 bytes whatever size is, so data must hold at least 16 bytes.
        hexDumper.setLength(0);
        for(int i=0; i<16; ++i) {
            hexDumper.append(String.format("%02X ", data[i]));
        }
        return "AudioFrame [type=" + type + ", size=" + size
                + ", timeOffset=" + timeOffset + ", byteOffset="
                + byteOffset + ", data=" + hexDumper.toString() + "]";
    }

    /**
     * src.size must not exceed 640, the length of the new frame's buffer, or System.arraycopy
     * throws IndexOutOfBoundsException; bytes past size stay zero.
     */
    static public AudioFrame copy(AudioFrame src) {
        AudioFrame af = new AudioFrame();
        af.size = src.size;
        af.byteOffset = src.byteOffset;
        af.timeOffset = src.timeOffset;
        af.type = src.type;
        System.arraycopy(src.data, 0, af.data, 0, src.size);
        return af;
    }
}
