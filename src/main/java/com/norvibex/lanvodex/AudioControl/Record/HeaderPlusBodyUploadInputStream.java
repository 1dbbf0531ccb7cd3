/*
 * Builds one upload byte stream: the message's JSON header, then CR LF, then the audio body read
 * from an AudioMessageCache. When the upload is not active and the thread is neither a private
 * hotline nor a private group chat, the constructor first copies the stored durations from the
 * message header into the JSON under the audio_* keys and drops the older keys. Reads drain the
 * in-memory header first. When it is used up, readingHeader flips and all later reads go to the
 * cache's stream. At the end of the body the reader is detached from the cache.
 */
package com.norvibex.lanvodex.AudioControl.Record;

import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class HeaderPlusBodyUploadInputStream extends InputStream {

	private static RVLog logger = new RVLog("HeaderPlusBodyUploadInputStream");
	
	private JSONObject header;
	private AudioMessageCache bodyCache;
	private boolean active;
	private ByteArrayInputStream bis;
	/**
	 * Starts true and is cleared once the header stream reports end; nothing sets it back, so the
	 * header is sent only once.
	 */
	boolean readingHeader = true;
	private String mid;
	
	private static final String AUDIO_DURATION_BYTES = "audio_length_bytes";
	private static final String AUDIO_DURATION_MS = "audio_duration_ms";
	
	public HeaderPlusBodyUploadInputStream(JSONObject header,
            AudioMessageCache bodyCache, boolean active)
	{
		this.active = active;
		String thread_id = header.optString("thread_id");
		// Any exception in this block is swallowed, so the upload goes on with whatever the header
		// holds at that point. For example, a missing message_id makes getString throw before any
		// change is made.
		if (!active && 
				(!Utils.isPrivateHotLine(thread_id)
				&& !Utils.isPrivateGroupChat(thread_id))) {
			try {
				mid = header.getString("message_id");
				MessageHeader messageHeader = 
						MessageController.getInstance().messageHeaderForMessageId(mid);
				if (null != messageHeader) {
					
					int durationMs = messageHeader.getDurationMs();
					// Zero counts as unknown, so the older key stays; a stored duration of 0 ms
					// leaves duration_ms untouched.
					if (durationMs != 0) {
						header.put(AUDIO_DURATION_MS, durationMs);
						header.remove("duration_ms");
					}
					
					int durationBytes = messageHeader.getDurationBytes();
					if (durationBytes != 0) {
						header.put(AUDIO_DURATION_BYTES, durationBytes);
						header.remove("duration_bytes");
					}
				}	
			} catch (Exception ex) {
			}
		}
		
		this.header = header;
		this.bodyCache = bodyCache;

		// header JSON followed by CRLF, then the audio body
		byte[] headerData = header.toString().getBytes();
		// Two extra bytes hold the CR LF separator, so a 40-byte header becomes 42 bytes.
		byte[] combined = new byte[headerData.length+2];
		System.arraycopy(headerData, 0, combined, 0, headerData.length);
		combined[headerData.length] = (byte) 0x0d;
		combined[headerData.length+1] = (byte) 0x0a;
		
		bis = new ByteArrayInputStream(combined);	
	}
	
	private int checkTransition(int ch)
	{
		if (ch == -1)
		{
			readingHeader = false;
		}	
		return ch;
	}
	
	@Override
	public int read() 
			throws IOException 
	{
		int ch;
		if (readingHeader)
		{
			ch = bis.read();
			
			// On end of header the call does not return -1; it falls through and returns the first
			// body byte instead.
			ch = checkTransition(ch);
			
			if (ch != -1)
				return ch;
		}
		
		InputStream is = bodyCache.getInputStream();
		ch = is.read();
		// Detach failures are ignored so the caller still sees -1 as end of stream.
		if (ch == -1){
			try{
				bodyCache.attachDetachReader(false);
			}catch(Exception ex){
			}
		}
		return ch;
	}

	/**
	 * Only this overload and read() are overridden; read(byte[], int, int) uses InputStream's
	 * default, which loops over read().
	 */
	@Override
	public int read(byte[] b) 
			throws IOException 
	{
		int br;
		if (readingHeader)
		{
			// One call never mixes header and body. With a 42-byte header and a 1024-byte buffer,
			// the first call returns 42 and the next call gets -1 here, flips the flag and reads
			// body bytes.
			br = bis.read(b);
			br = checkTransition(br);
			if (br != -1)
				return br;
		}
		
		InputStream is = bodyCache.getInputStream();
		br = is.read(b);
		
		if (br == -1){
			try{
				bodyCache.attachDetachReader(false);
			}catch(Exception ex){
			}
		}
		
		return br;
	}
	
	@Override
	public String toString()
	{
		return bodyCache.toString()+" header="+header.toString();
	}
	
	/**
	 * Active uploads ask the cache for the live duration; otherwise the value comes from the
	 * audio_duration_ms key set in the constructor, or 0 when that key is absent.
	 */
	public int getDurationMs() {
		if (active) {
			return bodyCache.getDurationMs();
		}
		else {
			return header.optInt(AUDIO_DURATION_MS, 0);
		}
	}

}
