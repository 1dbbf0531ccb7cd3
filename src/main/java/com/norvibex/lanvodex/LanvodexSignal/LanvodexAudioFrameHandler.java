/*
 * Writes audio frames to disk and parses them back, using one layout: a type byte, the frame size
 * and the time offset as newline-terminated ASCII hex, then the raw frame bytes. The constructor
 * chosen fixes the mode. The message-id constructor looks up a stored or live header and sets up
 * decryption. The JSON constructor sets up encryption. In private mode the encrypted variants are
 * used, which keep a 48-byte encrypted block followed by an HMAC. All decode methods return the
 * bytes consumed from offset, 0 when more data is needed, or -1 for corrupt data.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.AudioControl.AudioFrame;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LanvodexAudioFrameHandler {

    /**
     * Chooses the encrypted or plain path in both getFrameToDisk and decodeFrame; it is set only
     * by the constructors.
     */
    private boolean isPrivateChat = false;
    /**
     * Holds a decryption cipher after the message-id constructor and an encryption cipher after
     * the JSON constructor, so each instance is meant for one direction.
     */
    private Cipher cipher = null;
    /**
     * Computes the HMAC over the 48-byte encrypted block, both when writing and when checking on
     * read.
     */
    private Mac hmacCipher = null;
    private static RVLog logger = new RVLog("LanvodexAudioFrameHandler");
    private String threadId;
    private String messageId = null;
    /**
     * Scratch buffer with an initial capacity of 2048 bytes, shared by both write paths; each one
     * resets it first, so the returned array holds only the current frame.
     */
    private ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream (2048);

    public LanvodexAudioFrameHandler(String messageId) {
        this.messageId = messageId;
        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId, true);
        //message headers for live messages are stored separately
        if (messageHeader == null) {
            // Falls back to the live-message map; that header is used only if it has a non-empty
            // thread id and a conversation exists for that thread.
            MessageHeader liveHeader = Utils.syncMapLiveMessages.get(messageId);
            if (liveHeader != null && StringUtils.isNotEmpty(liveHeader.getThreadId()) && ConversationController.getInstance().getConversationWithThreadId(liveHeader.getThreadId()) != null) {
                messageHeader = liveHeader;
            }
        }
        // Only private hotline or private group threads get keys; for other headers, or no header,
        // the instance stays in plain mode and cipher and hmacCipher stay null.
        if (messageHeader != null && (Utils.isPrivateHotLine(messageHeader.getThreadId())|| Utils.isPrivateGroupChat(messageHeader.getThreadId()))) {
            cipher = LanvodexSignalUtils.getDecryptionCipher(messageHeader);
            isPrivateChat = true;
            hmacCipher = LanvodexSignalUtils.getHMAC(messageHeader.getHmacKey());
        }
    }

    /**
     * The caller decides the mode here; the cipher and HMAC key are both taken from the JSON
     * object only when isPrivateChat is true.
     */
    public LanvodexAudioFrameHandler(@NonNull JSONObject jsonObject, boolean isPrivateChat, String messageId) {
        this.messageId = messageId;
        this.isPrivateChat = isPrivateChat;
        if (isPrivateChat) {
            cipher = LanvodexSignalUtils.getEncryptionCipher(jsonObject);
            hmacCipher = LanvodexSignalUtils.getHMAC(LanvodexSignalUtils.getHmacKey(jsonObject));
        }
    }

    /**
     * Returns the bytes to store for one frame, in the layout that decodeFrame reads back.
     */
    public byte[] getFrameToDisk(byte type, int frameSize, long timeOffset, byte[] frames, boolean isHead) {
        if(isPrivateChat)
            return getEncryptedFrameToDisk(type,frameSize,timeOffset,frames,false);
        return getUnEncryptedFrameToDisk(type,frameSize,timeOffset,frames,false);
    }

    /**
     * Example: type 2, frameSize 160 and timeOffset 1000 give byte 0x02, then "a0\n", then
     * "3e8\n", then the first 160 bytes of frames; the hex fields are unpadded lowercase.
     */
    private byte[] getUnEncryptedFrameToDisk(byte type, int frameSize, long timeOffset, byte[] frames, boolean isHead){
        try{
            StringBuilder buffer = new StringBuilder();
            byteOutputStream.reset();
            byteOutputStream.write(type);
            buffer.append(Integer.toHexString(frameSize));
            buffer.append("\n");
            byteOutputStream.write(buffer.toString().getBytes());
            buffer.setLength(0);
            buffer.append(Long.toHexString(timeOffset));
            buffer.append("\n");
            byteOutputStream.write(buffer.toString().getBytes());
            buffer.setLength(0);
            byteOutputStream.write(frames,0,frameSize);
        }catch (Exception e){
            // After an exception, the bytes written so far are still returned.
            logger.error("Error writing to disk :  "+ toString() +"\n"+ UtilsTrace.toStackTrace(e));
        }
        // toByteArray returns a copy, so resetting the shared stream later does not change arrays
        // already handed out.
        return byteOutputStream.toByteArray();
    }

    //todo: take care of isHead
    private byte[] getEncryptedFrameToDisk(byte type, int frameSize, long timeOffset, byte[] frames, boolean isHead){
        // A zero time offset yields null rather than a frame, so callers must handle null.
        if(timeOffset==0)return null;
        byte[] encryptedFrame;
        try {
            byteOutputStream.reset();
            byteOutputStream.write(type);//frame type
        // Here the size is padded to at least two hex digits and the offset to at least eight,
        // e.g. size 20 and offset 1000 give "14\n000003e8\n"; the whole frames array follows, not
        // just frameSize bytes.
        byteOutputStream.write(String.format("%02x\n%08x\n",frameSize,timeOffset).getBytes());//writes the frame size and time offset
            byteOutputStream.write(frames); //playedFrames.

        encryptedFrame = LanvodexSignalUtils.getEncryptedMessage(cipher,byteOutputStream.toByteArray(), 48,false);

        if(encryptedFrame!=null){
            byteOutputStream.reset();
            // Only the first 48 bytes of the encrypted result are stored, so the result must be at
            // least that long, or the write throws and is logged.
            byteOutputStream.write(encryptedFrame,0,48);
            byte[] hmac = LanvodexSignalUtils.getHMAC(encryptedFrame,hmacCipher);
            // The HMAC goes right after the 48-byte block, which is where decodeEncryptedFrame
            // reads it from.
            byteOutputStream.write(hmac);
        }else{
            // When encryption yields null, only the first frameSize raw bytes are stored, with no
            // type, header fields or HMAC.
            byteOutputStream.reset();
            byteOutputStream.write(frames,0,frameSize);//write the same as frame wasn't changed
        }
        } catch (Exception e){
            logger.error("Error writing to disk : " + UtilsTrace.toStackTrace(e) +" " + this.toString());
        }
        return byteOutputStream.toByteArray();
    }

    /**
     * Fills frame from the bytes in incoming between offset and length; buffer is scratch space
     * for the hex fields, and byteOffsetInMessage is recorded on the frame unchanged.
     */
    public int decodeFrame(byte[] incoming,int length,int offset,AudioFrame frame,StringBuilder buffer,int byteOffsetInMessage) {
        if (isPrivateChat)
            return decodeEncryptedFrame(incoming, length, offset, frame, buffer, byteOffsetInMessage);
        return decodeUnEncryptedFrame(incoming, length, offset, frame, buffer, byteOffsetInMessage);
    }

    private int decodeUnEncryptedFrame(byte[] incoming,int length,int offset,AudioFrame frame,StringBuilder buffer,int byteOffsetInMessage) {

        int index = offset;
        int fieldLength = 0;
        // The type byte is read before any bounds check, so offset must be below length on entry.
        byte type = incoming[index++];
        int bytes = 0;
        if (index >= length)
            return 0;
        // Valid frame types are 0 through 6; anything else means the parser is not at a frame
        // start.
        if (type < 0 || type > 6) {
            logger.warn("Corrupt frame, type byte = " + type);
            return -1;
        }

        frame.setType(type);

        // parseAsciiEncodedHex leaves the hex digits in buffer, and its 0 (out of data) or -1
        // (field too long) result is passed straight back.
        fieldLength = parseAsciiEncodedHex (index, buffer, incoming, length,
                "Corrupt frame or bad sync point: ascii length field is > 8 characters");

        if (fieldLength == 0 || fieldLength == -1)
            return fieldLength;

        try {
            frame.setSize( Integer.parseInt (buffer.toString ().trim(), 16) );
        } catch (NumberFormatException e) {
            logger.warn ("Corrupt frame or bad sync point: Number format exception parsing "
                    + buffer.toString () + " " + e.toString () + " " + UtilsTrace.toStackTrace (e));
            return -1;
        }

        //Indicates a corrupt frame or bad sync point
        if (frame.getSize() >= AudioFrame.MAX_PCM_FRAME_SIZE) {
            logger.warn ("Bad frame - size too large : " + (buffer.toString()));
            return -1;
        }

        // Skips the hex digits and their terminating newline.
        index += fieldLength + 1;

        if (index >= length)
            return 0;

        // timeOffset
        fieldLength = parseAsciiEncodedHex (index, buffer, incoming, length,
                "Corrupt frame or bad sync point: ascii time offset field is > 8 characters");

        if (fieldLength == 0 || fieldLength == -1)
            return fieldLength;

        try {
            frame.setTimeOffset( Long.parseLong (buffer.toString ().trim(), 16) );
        }catch(NumberFormatException e) {
            logger.warn("Corrupt frame or bad sync point: Number format exception parsing "
                    + buffer.toString () + " " + e.toString() + " " + UtilsTrace.toStackTrace (e));
            return -1;
        }

        index += fieldLength + 1;

        if (index >= length)
            return 0;

        //Not enough bytes left for the whole frame
        if (frame.getSize () > length - index) {
            return 0;
        }
        System.arraycopy (incoming, index, frame.getData (), 0, frame.getSize ());
        bytes = index + frame.getSize ();
        frame.setByteOffset(byteOffsetInMessage);
        // Trace for 0x02 "a0\n3e8\n" plus 160 bytes at offset 0: the size field ends with index 4,
        // the offset field ends with index 8, and the payload fills 8 to 167, so 168 is returned.
        return bytes - offset;
    }

    //todo: take care of isHead
    private int decodeEncryptedFrame(byte[] incoming,int length,int offset,AudioFrame frame,StringBuilder buffer,int byteOffsetInMessage) {

        int index = offset, bytes = 0;
        int fieldLength = 0;
        byte type;
        // Nothing is parsed until the 48-byte block and the HMAC are both present; until then 0
        // asks for more data.
        if (index >= length || length - index < 48 + LanvodexSignalConstants.HMAC_SIZE) {   //frame (48 bytes) + hmac(10 bytes)
            return 0;
        }
        byte[] encryptedFrame = new byte[48];
        System.arraycopy (incoming, index, encryptedFrame, 0, 48);
        byte[] hmac = new byte[LanvodexSignalConstants.HMAC_SIZE];
        System.arraycopy (incoming, index + 48, hmac, 0, LanvodexSignalConstants.HMAC_SIZE);
        // From here index is offset plus 10, and the decrypted block is written into incoming at
        // that position and parsed in place, so this call modifies incoming.
        index += 10;

        // MessageDigest.isEqual compares the whole arrays without stopping early; a mismatch
        // returns -1 before any decryption.
        if (!MessageDigest.isEqual (LanvodexSignalUtils.getHMAC (encryptedFrame, hmacCipher), hmac)) {
            logger.warn("HMAC Invalid messageId=" + messageId);
            return -1;
        }

        byte[] decryptedFrame = LanvodexSignalUtils.decryptMsg (cipher, encryptedFrame, 48);
        if (decryptedFrame == null) {
            // When decryption yields null, the payload is copied using the size left in frame by
            // an earlier decode; these checks reject a negative or oversized value or too few
            // bytes.
            if (frame.getSize () < 0 || frame.getSize () > frame.getData ().length
                    || frame.getSize () > length - index) {
                return 0;
            }
            System.arraycopy (incoming, index, frame.getData (), 0, frame.getSize ());
            bytes = index + frame.getSize ();
            frame.setByteOffset(byteOffsetInMessage);
            return bytes - offset;
        }
        // Overwrites incoming with the plaintext so that the same field parsing as the plain path
        // can run on it.
        System.arraycopy (decryptedFrame, 0, incoming, index, 48);

        type = incoming[index++];
        if (index >= length)
            return 0;
        if (type < 0 || type > 6) {
            logger.warn("Corrupt frame, type byte = " + type);
            logger.warn("AUDIO FRAME OUT decodeEncryptedFrame: Audio Type - " + frame.getType() + " TimeOffset - " + frame.getTimeOffset() + " Frame Size: " + frame.getSize() + " Return -  -1 Corrupt start byte");
            return -1;
        }

        frame.setType(type);

        fieldLength = parseAsciiEncodedHex (index, buffer, incoming, length,
                "Corrupt frame or bad sync point: ascii length field is > 8 characters");

        if (fieldLength == 0 || fieldLength == -1)
            return fieldLength;

        try {
            frame.setSize (Integer.parseInt (buffer.toString ().trim (), 16));
        } catch (NumberFormatException e) {
            logger.warn ("Corrupt frame or bad sync point: Number format exception parsing "
                    + buffer.toString () + " " + e.toString () + " " + UtilsTrace.toStackTrace (e));
            return -1;
        }

        //Indicates a corrupt frame or bad sync point
        if (frame.getSize () > AudioFrame.MAX_OPUS_DATA_SIZE) {
            logger.warn ("Bad frame - size too large : " + (buffer.toString ()));
            return -1;
        }

        index += fieldLength + 1;

        if (index >= length)
            return 0;

        // timeOffset
        fieldLength = parseAsciiEncodedHex (index, buffer, incoming, length,
                "Corrupt frame or bad sync point: ascii time offset field is > 8 characters");

        if (fieldLength == 0 || fieldLength == -1) {
            return fieldLength;
        }

        try {
            frame.setTimeOffset (Long.parseLong (buffer.toString ().trim (), 16));
        } catch (NumberFormatException e) {
            logger.warn ("Corrupt frame or bad sync point: Number format exception parsing "
                    + buffer.toString () + " " + e.toString () + " " + UtilsTrace.toStackTrace (e));
            return -1;
        }

        index += fieldLength + 1;

        if (index >= length)
            return 0;

        //Not enough bytes left for the whole frame
        if (frame.getSize () > length - index) {
            return 0;
        }
        System.arraycopy (incoming, index, frame.getData (), 0, frame.getSize ());
        bytes = index + frame.getSize ();
        frame.setByteOffset(byteOffsetInMessage);
        return bytes - offset;
    }

    // Reads a newline-terminated hex field into buffer; returns its length, 0 if out of data, -1 if longer than 8
    private int parseAsciiEncodedHex(int fieldOffset, StringBuilder buffer, byte[] frame,
                                     int length, String sizeMessage) {
        // Example: for "3e8\n" it appends '3', 'e' and '8', stops when the next byte is the
        // newline, and returns 3; the newline is not appended, so callers add 1 to skip it.
        int len = 0;
        int start = fieldOffset;

        buffer.setLength (0);
        do {
            // The first character is taken without checking it, so a field always counts at least
            // one character.
            buffer.append ((char) frame[fieldOffset++]);
            // Reaching length before the newline returns 0, meaning the field is incomplete rather
            // than corrupt.
            if (fieldOffset >= length)
                return 0;
            len = fieldOffset - start;
            // A ninth character without a newline gives -1, so at most 8 hex digits are accepted.
            if (len > 8) {
                return -1;
            }
        } while ((char) frame[fieldOffset] != '\n');

        return len;
    }
    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
