/*
 * Declares a codec's operations: choosing encoder type and quality, toggling DTX, encoding and
 * decoding byte frames, concealing missing frames, and releasing its resources.
 */
package com.norvibex.lanvodex.AudioControl;

public interface AudioCodecInterface {
	public abstract void releaseResource();
	public abstract int getEncoderType();
	public abstract int setEncoderType(int encoderType);
	public abstract int setQuality(int quality);
	public abstract void enableDTX(boolean enable);
	public abstract int encodeFrame(byte[] dataToEncode, byte[] encodedData);
	public abstract void decodeFrame(int encodedData, byte[] encodedFrame, int lostPackets, byte[] outPut);
	public abstract void concealMissingFrame(int length, byte[] outPut);
}
