package com.norvibex.lanvodex.AudioControl;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.DownloadManager;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexAudioFrameHandler;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultFrameCodecImpl implements FrameCodecInterface
{
	private static RVLog loggerReader = new RVLog("DefaultFrameCodecImplReader");
	private static RVLog loggerWriter = new RVLog("DefaultFrameCodecImplWriter");

	// Mid-seek no-progress safety ceiling.
	private static final long MID_SEEK_WAIT_NO_PROGRESS_TIMEOUT_MS = 60000;

	private static final int FRAME_BUFFER_SIZE = 16384;
		
	private byte[] frameBuffer = new byte[FRAME_BUFFER_SIZE];
	private StringBuilder asciiHexBuilder = new StringBuilder();
		
	private volatile int resyncPos = -1;
	// Set true only when the caller knows the seek target corresponds to a frame boundary.
	// In that case we skip the 5-frame confidence scan and resume on the first
	// clean decode. seekToTrustedByte sets this; all other seek paths reset to false.
	private volatile boolean trustedSeek = false;
	// True once the decoding loop has run confidence frames for the current pending seek.
	// Distinct from resyncPos == -1 because that value means no seek is pending.
	private volatile boolean seekInitialized = false;
	    
	private AudioFrame currentFrame = new AudioFrame();
	private boolean needToReadAgain = true;
	private int peekLength = 0;

	private int offset = 0;
	private int startSeekOffset = 0;
	private AudioFrame startSeekFrame;

	private AudioMessageCache.CachedInputStream is;

	private String messageId;
	private String threadId;
	
	JSONObject headerObject = null;
	private AudioMessageCache cache;
	private long previouslyDecodedTimeOffset;
	
	private boolean messageIsBad;
	
	long timeOffset;
	
	private LanvodexAudioFrameHandler mLanvodexAudioFrameHandler;
	SessionManagerRequest request;
	private volatile boolean dispatchedRequest;
	
    private static final int MAX_RETRY_COUNT = 3;
    private static final long MAX_RETRY_DURATION_MS = 60000;

	int successfulFramesNeeded;
	
	public static final int MAX_ENCODED_FRAME_SIZE = 2048;
	
	private static final int NUM_FRAMES_FOR_CONFIDENCE = 5;

	private static final long EOF_WAIT_TIMEOUT_MS = 10000;
	private static final String AUDIO_DURATION_MS = "audio_duration_ms";
	private static final String AUDIO_DURATION_BYTES = "audio_length_bytes";
	// EOF wait tracking: record when we first hit EOF and what the file size was
	private long eofFirstHitTime = 0;
	private int eofFirstHitFileSize = 0;
	// Mid-seek wait tracking: wait start and the forward-write bytes baseline.
	// The no-progress timeout trips only once the observed write head stops
	// advancing for MID_SEEK_WAIT_NO_PROGRESS_TIMEOUT_MS.
	private long midSeekWaitStartTime = 0;
	private int midSeekWaitLastProgressBytes = 0;
	private boolean hasTriggeredRetry = false;
	private int lastKnownFileSize = -1;
	private int retryCount = 0;
	private long firstRetryTime = 0;
	private boolean wasDownloadActivePreviously = false;
	/**
	 * Constructor used by the media player.
	 * 
	 * @param messageId
	 * @param threadId
	 * @param resyncPos 
	 * @param cache 
	 */
	
	public DefaultFrameCodecImpl(String messageId, String threadId, int resyncPos, AudioMessageCache cache)
	{
		
		this.cache = cache;
		this.messageId = messageId;
		this.threadId = threadId;
		
		this.is = (AudioMessageCache.CachedInputStream) cache.getInputStream();
		
		// A start at 0 is treated as a known frame boundary. resyncPos stays -1, so the first
		// readFrame decodes normally with no confidence scan.
		if(resyncPos != 0)
		{
			this.resyncPos = resyncPos;
		}
		else
		{
			//if we are starting at 0 do not do a bunch of stuf to find sync
			is.setReadPosition(0);
		}
		
		mLanvodexAudioFrameHandler = new LanvodexAudioFrameHandler(messageId);
		mLanvodexAudioFrameHandler.setThreadId(threadId);
	}
	
	/**
	 * Constructor used by the recorder
	 * 
	 * @param headerObject
	 * @param cache
	 * @param isLiveSession
	 */
	public DefaultFrameCodecImpl(JSONObject headerObject, AudioMessageCache cache, boolean isLiveSession)
	{
		this.cache = cache;
		
		this.headerObject  = headerObject;
		
		try
		{
			messageId = headerObject.getString("message_id");
			threadId = headerObject.getString("thread_id");
			mLanvodexAudioFrameHandler = new LanvodexAudioFrameHandler(headerObject, isLiveSession, messageId);
		}
		catch (JSONException e)
		{
		}
	}
	
	/*
	 * Returns the current cached write tail (bytes) of the output stream
	 * associated with this codec's cache. Prefers the live output stream's
	 * getWritePos(); if output is no longer open, falls back to offlineSize().
	 * 
	 * <p>This is the forward-write-bytes signal used to decide whether the
	 * mid-seek reader should keep waiting or raise EOF.
	 */

	private int probeCurrentWriteTail()
	{
		int writePos = 0;
		try
		{
			AudioMessageCache.CachedOutputStream out =
					(AudioMessageCache.CachedOutputStream) cache.getOutputStream();
			if (out != null)
			{
				writePos = out.getWritePos();
			}
			else
			{
				writePos = (int) AudioMessageCache.offlineSize(messageId);
			}
		}
		catch (Exception e)
		{
			try
			{
				writePos = (int) AudioMessageCache.offlineSize(messageId);
			}
			catch (Exception e2)
			{
			}
		}
		if (writePos <= 0)
		{
			try
			{
				writePos = (int) AudioMessageCache.offlineSize(messageId);
			}
			catch (Exception e2)
			{
			}
		}
		return writePos;
	}

	@Override
	public AudioFrame readFrame()
	{
		// Frame types: -3 message bad, -2 EOF, -1 backbuffer (no data yet)
		if(messageIsBad)
		{
			currentFrame.setType(AudioFrame.CORRUPT);
			return currentFrame;
		}
		
		if(resyncPos != -1)
		{
			// Re-prime the read position at resyncPos before reading again; a yield
			// while seeking may have left it elsewhere.
			if (!seekInitialized)
			{
				is.setReadPosition(resyncPos);
				needToReadAgain = true;

				if(resyncPos != 0)
				{
					successfulFramesNeeded = initialConfidenceFrames(trustedSeek);
				}
				else
				{
					// A seek to 0 needs one clean decode, and resyncPos is cleared at once so no
					// rewind happens on completion.
					successfulFramesNeeded = 1;
					resyncPos = -1;
				}
				seekInitialized = true;
			}
		}
		else
		{
			// With no pending seek, each call returns after one clean decode.
			successfulFramesNeeded = 1;
		}
		
		
		
		while(successfulFramesNeeded > 0)
		{
			
			if(needToReadAgain)
			{
				try
				{
					peekLength = is.peek(frameBuffer, false);
				}
				catch (IOException e)
				{
					currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
					currentFrame.setType(AudioFrame.TERMINATOR);
					return currentFrame;
				}
				
				if(peekLength == -1)
				{
					// Decide whether we should keep waiting for more bytes before raising EOF.
					// While a seek is pending, wait (backbuffer) as long as the message is
					// still downloading or the cache has not been written to its end,
					// subject to the no-progress timeout.
					boolean isDownloading = DownloadManager.getInstance().getDownloadingMessageCache(messageId) != null;
					boolean writtenToEndFlag = cache.isWrittenToEnd();
					// Only a pending seek can wait here. Without one, control falls through to the
					// EOF-wait and retry logic below.
					if(shouldWaitForMoreBytesOnEof(resyncPos != -1, isDownloading, writtenToEndFlag))
					{
						// Probe the current forward-write tail. If the write head
						// advanced OR this is the first hit of EOF, remember the
						// state and reset the wait timer.
						long now = System.currentTimeMillis();
						int writeTail = probeCurrentWriteTail();
						// The window restarts whenever the write tail grows. The 60 s limit
						// therefore counts time since the last forward progress, not since the
						// seek began.
						if (midSeekWaitStartTime == 0 || writeTail > midSeekWaitLastProgressBytes)
						{
							// First EOF hit during this seek wait, or forward progress.
							midSeekWaitStartTime = now;
							midSeekWaitLastProgressBytes = writeTail;
						}
						if (shouldTimeoutMidSeekWait(midSeekWaitStartTime, midSeekWaitLastProgressBytes,
								writeTail, now, MID_SEEK_WAIT_NO_PROGRESS_TIMEOUT_MS))
						{
							// No forward progress for the timeout window: raise EOF and
							// clear the mid-seek wait state so a later wait starts fresh.
							midSeekWaitStartTime = 0;
							midSeekWaitLastProgressBytes = 0;
							currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
							currentFrame.setType(AudioFrame.TERMINATOR);
							return currentFrame;
						}

						currentFrame.setType(AudioFrame.NO_FRAME);
						// Reset the seekInitialized flag so the next readFrame() call
						// re-primes readPosition from resyncPos.
						seekInitialized = false;
						return currentFrame;
					}

					MessageHeader mh = MessageController.getInstance().messageHeaderForMessageId(messageId);
					boolean isDownloadComplete = mh != null && mh.getDownloadStatus() == 1;
					// These header reads do not affect the outcome.
					if (mh != null)
					{
						mh.getDurationMs();
						mh.getDurationBytes();
						mh.getDownloadStatus();
						try
						{
							String from = mh.getFrom();
							SessionManager sm = SessionManager.getInstance();
							sm.isMyUsername(from);
						}
						catch (Exception e)
						{
						}
					}

					// Nothing is downloading and the cache is written to its end: true EOF.
					if (!isDownloading && writtenToEndFlag)
					{
						eofFirstHitTime = 0;
						eofFirstHitFileSize = 0;
						hasTriggeredRetry = false;
						retryCount = 0;
						firstRetryTime = 0;
						lastKnownFileSize = -1;
						currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
						currentFrame.setType(AudioFrame.TERMINATOR);
						return currentFrame;
					}
					// Do NOT immediately raise EOF. Instead, wait up to
					// EOF_WAIT_TIMEOUT_MS for the file to grow before giving up.
					long now = System.currentTimeMillis();
					int currentFileSize;
					try {
						AudioMessageCache.CachedOutputStream out = (AudioMessageCache.CachedOutputStream) cache.getOutputStream();
						if (out != null) {
							currentFileSize = out.getWritePos();
						} else {
							currentFileSize = (int) AudioMessageCache.offlineSize(messageId);
						}
					} catch (Exception e) {
						currentFileSize = (int) AudioMessageCache.offlineSize(messageId);
					}
					if (currentFileSize <= 0) {
						try { currentFileSize = (int) AudioMessageCache.offlineSize(messageId); } catch (Exception e2) {}
					}

					if (eofFirstHitTime == 0) {
						// First time hitting EOF - record the start of the wait
						eofFirstHitTime = now;
						eofFirstHitFileSize = currentFileSize;
						wasDownloadActivePreviously = isDownloading;
					} else {
						long waitMs = now - eofFirstHitTime;
						boolean fileGrew = currentFileSize > eofFirstHitFileSize;

						// All three must hold to end the wait: more than 10 s since the first EOF
						// hit or the last growth, no growth, and no active download.
						if (waitMs > EOF_WAIT_TIMEOUT_MS && !fileGrew && !isDownloading) {
							// Waited long enough and file is not growing - true EOF reached
							eofFirstHitTime = 0;
							eofFirstHitFileSize = 0;
							hasTriggeredRetry = false;
							retryCount = 0;
							firstRetryTime = 0;
							currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
							currentFrame.setType(AudioFrame.TERMINATOR);
							return currentFrame;
						} else if (fileGrew) {
							// File grew - reset tracking and continue waiting
							eofFirstHitTime = now;
							eofFirstHitFileSize = currentFileSize;
							hasTriggeredRetry = false;
							retryCount = 0;
							firstRetryTime = 0;
							wasDownloadActivePreviously = isDownloading;
						}
					}

					if (!isDownloading && writtenToEndFlag && isDownloadComplete)
					{
						eofFirstHitTime = 0;
						eofFirstHitFileSize = 0;
						hasTriggeredRetry = false;
						currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
						currentFrame.setType(AudioFrame.TERMINATOR);
						return currentFrame;
					}

					boolean grewSinceFirstHit = currentFileSize > eofFirstHitFileSize;

					// If the download stopped since the last check, allow a new retry.
					if (wasDownloadActivePreviously && !isDownloading) {
						hasTriggeredRetry = false;
					}
					wasDownloadActivePreviously = isDownloading;

					// Retry budget exhausted (count or duration): suppress further retries.
					boolean retriesExhausted = retryCount >= MAX_RETRY_COUNT;
					boolean retryTimedOut = firstRetryTime > 0 && (now - firstRetryTime) > MAX_RETRY_DURATION_MS;
					if (retriesExhausted || retryTimedOut) {
						hasTriggeredRetry = true;
					}

					if (!isDownloading && hasTriggeredRetry && !grewSinceFirstHit &&
					    !retriesExhausted && !retryTimedOut) {
						// Still within retry budget and no progress seen on the write head;
						// check the size on disk.
						if (lastKnownFileSize == -1 || currentFileSize == eofFirstHitFileSize) {
							int diskSize = (int) AudioMessageCache.offlineSize(messageId);
							lastKnownFileSize = diskSize;
							if (diskSize > eofFirstHitFileSize) {
								// File grew - reset retry state and wait for data.
								hasTriggeredRetry = false;
								retryCount = 0;
								firstRetryTime = 0;
								eofFirstHitFileSize = diskSize;
								lastKnownFileSize = -1;
							}
						}
					}
					else if (!isDownloading && hasTriggeredRetry && grewSinceFirstHit) {
						// Retry has started writing again - clear retry budget
						hasTriggeredRetry = false;
						retryCount = 0;
						firstRetryTime = 0;
						eofFirstHitFileSize = currentFileSize;
						lastKnownFileSize = -1;
					}

					// Not downloading and not complete: trigger a download retry.
					if(!isDownloading && !writtenToEndFlag && !isDownloadComplete && !hasTriggeredRetry && 
						!retriesExhausted && 
						!retryTimedOut &&
						mh != null)
					{
						retryCount++;
						if(firstRetryTime == 0)
						{
							firstRetryTime = now;
						}
						hasTriggeredRetry = true;
						// Flush any pending cache writes before the retry
						try {
							cache.flush();
						} catch (Exception e) {
							// Flush is best-effort, continue with download attempt
						}
						lastKnownFileSize = -1;

						// Submit retry to background job - non-blocking async operation
						LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
							@Override
							public void run() {
								DownloadManager.getInstance().retryMessage(mh);
							}
						});
						
						currentFrame.setType(AudioFrame.NO_FRAME);
						return currentFrame;
					}
					
					currentFrame.setType(AudioFrame.NO_FRAME);
					return currentFrame;
				}
				
				if(peekLength == 0)
				{
					currentFrame.setType(AudioFrame.NO_FRAME);
					return currentFrame;
				}
				
				needToReadAgain = false;
				offset = 0;

			}
			
			// Bytes are stepped over one at a time on failed decodes. Once offset runs past the
			// peeked length, the call ends as EOF with the last known time offset.
			if(offset > peekLength)
			{
				currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
				currentFrame.setType(AudioFrame.TERMINATOR);
				return currentFrame;
			}
			
			int decode = -1;
			try
			{
				decode = decodeFrame(frameBuffer, peekLength, offset, currentFrame, asciiHexBuilder, is.getReadPosition(), mLanvodexAudioFrameHandler);
			}
			catch(NumberFormatException e)
			{
				decode = -1;
			}
					
			if(decode == 0)
			{	
				// A zero result forces a fresh peek. Only when the peek reached the stream's end
				// position is it handled as a possible EOF.
				needToReadAgain = true;

				// At the end of the readable data: wait for more bytes or raise EOF
				if(is.getReadPosition() + peekLength == is.getEndPosition())
				{
					boolean canWaitForMore = shouldWaitForMoreBytesOnEof(resyncPos != -1,
							DownloadManager.getInstance().getDownloadingMessageCache(messageId) != null,
							cache.isWrittenToEnd());
					if (canWaitForMore)
					{
						long now = System.currentTimeMillis();
						int writeTail = probeCurrentWriteTail();
						if (midSeekWaitStartTime == 0 || writeTail > midSeekWaitLastProgressBytes)
						{
							midSeekWaitStartTime = now;
							midSeekWaitLastProgressBytes = writeTail;
						}
						if (shouldTimeoutMidSeekWait(midSeekWaitStartTime, midSeekWaitLastProgressBytes,
								writeTail, now, MID_SEEK_WAIT_NO_PROGRESS_TIMEOUT_MS))
						{
							midSeekWaitStartTime = 0;
							midSeekWaitLastProgressBytes = 0;
							currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
							currentFrame.setType(AudioFrame.TERMINATOR);
							return currentFrame;
						}
						currentFrame.setType(AudioFrame.NO_FRAME);
						return currentFrame;
					}
					currentFrame.setTimeOffset(previouslyDecodedTimeOffset);
					currentFrame.setType(AudioFrame.TERMINATOR);
					return currentFrame;
				}
			}
			else if(decode == -1)
			{
				//sync was lost
				//keep moving one byte at a time until sync is regained
				if(resyncPos != -1)
				{
					offset++;
					if(offset == peekLength)
						needToReadAgain = true;
					
					// Any failed decode during a seek restarts the confidence count, so the frames
					// must be consecutive. Only offset moves here; the read position is not
					// advanced while hunting for sync.
					successfulFramesNeeded = initialConfidenceFrames(trustedSeek);
				}
				else
				{
					offset++;
				}
				
			}
			else
			{
				if(decode >= 1)
				{
					// A frame with both type 0 and time offset 0 (the shape writeTerminator
					// writes) never overwrites an offset already recorded. This keeps the EOF
					// frame's time at the last real position.
					if(previouslyDecodedTimeOffset == 0)
					{
						previouslyDecodedTimeOffset = currentFrame.getTimeOffset();
					}
					else if(currentFrame.getTimeOffset() != 0 || currentFrame.getType() != 0)
					{
						previouslyDecodedTimeOffset = currentFrame.getTimeOffset();
					}
				}
				successfulFramesNeeded--;
				
				if(resyncPos != -1)
				{
					if(resyncPos != 0)
					{
						int confidenceFrames = initialConfidenceFrames(trustedSeek);
						// For a regular seek this captures the first clean frame (needed drops
						// from 5 to 4). For a trusted seek both values are 1, so needed goes 1 to
						// 0 and the same frame is captured and committed in this one pass.
						if(successfulFramesNeeded == confidenceFrames - 1)
						{
							startSeekFrame = AudioFrame.copy(currentFrame);
							startSeekOffset = offset;
						}
					
						if(successfulFramesNeeded == 0)
						{
							// Commit the seek by rewinding to the first confidence frame rather
							// than the last one decoded. For example, with resyncPos 1000 and the
							// first clean frame at buffer offset 7, the read position becomes 1007
							// and that frame is returned.
							offset = startSeekOffset;
							currentFrame = startSeekFrame;
							previouslyDecodedTimeOffset = currentFrame.getTimeOffset();
							is.setReadPosition(resyncPos + startSeekOffset);
							resyncPos = -1;
							trustedSeek = false;
							seekInitialized = false;
							// Reset mid-seek wait timer stats — seek completed successfully.
							midSeekWaitStartTime = 0;
							midSeekWaitLastProgressBytes = 0;
							return currentFrame;
						}
					}
				}
				
				offset += decode;
				is.advanceByAmount(decode);
				
				// Re-peek when the buffer is used up or too few bytes are left in it
				if(offset == peekLength || (peekLength - offset < 58))
				{
					needToReadAgain = true;
				}
			}
			
		}
		
		return currentFrame;
	}
	
	/**
	 * Stops reading: clears any pending seek and detaches the reader from the cache.
	 */
	
	@Override
	public void stopReading()
	{
		resyncPos = -1;
		trustedSeek = false;
		seekInitialized = false;
		// Reset mid-seek wait state so the next seek path starts fresh.
		midSeekWaitStartTime = 0;
		midSeekWaitLastProgressBytes = 0;
		try
		{
			// Detaching and waking the reader lets any reader blocked on the cache return.
			cache.attachDetachReader(false);
			cache.wakeUpReader();
			
			if(messageIsBad)
			{
				cache.removeFile();
				messageIsBad = false;
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Allows us to seek in the message cache to find a different valid spot for reading.
	 * 
	 * @param resyncPos the new proposed starting position of the message we want to read.
	 */
	
	@Override
	public void seekTo(int resyncPos)
	{
		// Clearing the wait fields here keeps a stall timer left from an earlier seek from cutting
		// this one short.
		trustedSeek = false; // unknown boundary — normal confidence scan required
		midSeekWaitStartTime = 0; // fresh seek — reset wait timer
		midSeekWaitLastProgressBytes = 0;
		this.resyncPos = resyncPos;
		this.seekInitialized = false; // re-prime at resyncPos on next readFrame()
	}
	
	/**
	 * Seek to a proposed position whose corresponding frame boundary is known.
	 * The 5-frame resync confidence scan is skipped — reading resumes on the first clean decode.
	 *
	 * @param resyncPos the proposed starting position of the message we want to read.
	 */
	@Override
	public void seekToTrustedByte(int resyncPos)
	{
		trustedSeek = true;
		midSeekWaitStartTime = 0; // fresh seek — reset wait timer
		midSeekWaitLastProgressBytes = 0;
		this.resyncPos = resyncPos;
		this.seekInitialized = false; // re-prime at resyncPos on next readFrame()
	}
	
	@Override
	public int getLatencyInFrames()
	{
		if(cache.isOpenForWriting() && cache.isOpenForReading())
		{
			AudioMessageCache.CachedOutputStream out = (AudioMessageCache.CachedOutputStream) cache.getOutputStream();
			// Both positions are byte counts, so the result is the number of written bytes not yet
			// read, despite the method name.
			return out.getWritePos() - is.getReadPosition();
		}
		return 0;
		
	}
	
	
	/**
	 * Scans the end of a message for a duration if available.
	 * 
	 * @param messageId
	 * @return -1 if no duration available.
	 */
	
	public static long scanForPossibleDuration(String messageId)
	{
		// Only the last 256 bytes are scanned. Every byte offset is tried as a frame start, and
		// the last positive time offset found wins.
		byte[] frameBuffer = new byte[256];
		AudioMessageCache cache = null;
		InputStream is = null;
		
		try
		{
			AudioFrame currentFrame = new AudioFrame();
			long offlineSize = AudioMessageCache.offlineSize(messageId);
			cache = new AudioMessageCache(messageId);
			
			cache.attachDetachReader(true);
			
			cache.setReadPosition((int) (offlineSize - frameBuffer.length));
			is = cache.getInputStream();
			
			StringBuilder asciiHexBuilder = new StringBuilder();
			
			int peekLength = is.read(frameBuffer);
			
			if(peekLength == -1)
			{
				return -1;
			}
			
			LanvodexAudioFrameHandler mLanvodexAudioFrameHandler = new LanvodexAudioFrameHandler(messageId);
			long possibleDuration = -1;
			
			for(int offset = 0; offset < peekLength; offset++)
			{
				try
				{
					int decode = decodeFrame(frameBuffer, frameBuffer.length, offset, currentFrame, asciiHexBuilder, offset, mLanvodexAudioFrameHandler);
				
					if(decode == 0)
					{
						// Returns whatever duration was found before this point, which is -1 if
						// none was.
						return possibleDuration;
					}
					if(decode != -1)
					{
						long frameTimeOffset = currentFrame.getTimeOffset();
						if(frameTimeOffset > 0)
						{
							possibleDuration = frameTimeOffset;
						}
					}
				}
				catch(NumberFormatException e)
				{
				}
			}
			
			return possibleDuration;
		}
		catch (Exception e)
		{
			// Any failure while opening or reading the cache reports no duration.
			return -1;
		}
		finally
		{
			try
			{
				if(is != null)
					is.close();
			}
			catch (Exception e)
			{}
			try
			{
				if(cache != null)
					cache.attachDetachReader(false);
			}
			catch (Exception e)
			{}
		}

		
	}
	
	public static int decodeFrame(byte[] frame, int length, int offset, AudioFrame audioFrame, StringBuilder asciiHexReader, int readPosition, LanvodexAudioFrameHandler mLanvodexAudioFrameHandler)
	{
		// Without a handler every position reads as lost sync. This happens when the recorder
		// constructor's JSON lookups fail.
		if(mLanvodexAudioFrameHandler != null)
			return mLanvodexAudioFrameHandler.decodeFrame(frame,length,offset,audioFrame,asciiHexReader,readPosition);
		else 
			return -1;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ResyncPos=");
		sb.append(resyncPos);
		sb.append(", ");
		sb.append("running=");
		sb.append(true);
		sb.append(", ");
		sb.append("peekLength=");
		sb.append(peekLength);
		sb.append(", ");
		sb.append("offset=");
		sb.append(offset);
		sb.append(", ");
		sb.append("prev frame last: ");
		sb.append(previouslyDecodedTimeOffset);
		sb.append(" is: ");
		sb.append(is == null ? "" : is);
		sb.append(" header: ");
		sb.append(headerObject != null ? headerObject : "");
		sb.append(" ]");
		
		return sb.toString();
	}
	
	// live codec methods
	
	@Override
	public void writeFrame(byte type, int length, long timeOffset, int hash, byte[] frame)
	{
		// The live post and the message insert happen once, on the first frame with a positive
		// time offset. Frames before it are written to disk only.
		if(timeOffset > 0 && !dispatchedRequest)
		{
			dispatchedRequest = true;
			try {
				request = 	BasicMessagingDefaultImpl.getInstance().sendAudioMessage(headerObject, "2/cs/post_message_live", "live");
				MessageController.getInstance().putMessage(headerObject, false, 2, true);
			} catch (Exception e) {}
		}
		writeFrameToDisk(type, length, timeOffset, frame, false);
	}
	
	private void writeFrameToDisk(byte type, int length, long timeOffset, byte[] frame, boolean autoZeroTimeOffset)
	{
		
		if(!autoZeroTimeOffset)
			this.timeOffset = timeOffset;
		
		try
		{
			byte[] buffer = mLanvodexAudioFrameHandler.getFrameToDisk(type, length, timeOffset, frame, false);
						
			if(buffer != null)
				cache.write(buffer);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void stopWriting()
	{
		// Runs before anything else so a recording with no positive time offset writes no
		// terminator. The cache is not marked written to end and no update is posted, but the
		// finally block still detaches the writer.
		boolean ok = finaliseDuration();
		
		try
		{
			if(ok)
			{
				writeTerminator();			
				cache.flush();
				cache.markWrittenToEnd();
			}
		}
		catch(Exception e)
		{
			ok = false;
		
		}
		finally
		{
			try
			{
				cache.attachDetachWriter(false);
			}
			catch (Exception e)
			{}
		}
		
		if(ok)
			postAudioUpdate();
	}
	
	private void writeTerminator()
	{
		// Passing autoZeroTimeOffset true keeps this.timeOffset at the last real frame's value.
		// finaliseDuration has already stored it, and postAudioUpdate still reads it afterwards.
		writeFrameToDisk((byte)0x00, 64, 0, new byte[64], true);
	}
	
	private boolean finaliseDuration()
	{
		if(timeOffset == 0)
		{
			MessageBroker.postMessage("audio_record_fail", null, true);
			return false;
		}
		
		// Narrowed to int milliseconds.
		cache.setDurationMs((int)timeOffset);
		
		return true;
	}
	
	private void postAudioUpdate()
	{
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
		
					// Works on a copy made through toString so the shared headerObject is left
					// unchanged.
					JSONObject header = new JSONObject(headerObject.toString());
					
					String rid = header.getString("message_id");
										
					conversation.removeLiveMessage(rid);
					
					header.remove("duration_ms");
					header.remove("duration_bytes");
					
					long offline = AudioMessageCache.offlineSize(rid);
					
					// timeOffset is read when the job runs, after stopWriting has finished with
					// it.
					header.put(AUDIO_DURATION_MS, timeOffset);
					header.put(AUDIO_DURATION_BYTES, (int)offline );
					// Seconds since the epoch, keeping milliseconds as the fraction.
					header.put("posted_time", System.currentTimeMillis() / 1000.0);
					header.put("content_type", MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.toString());
					JSONArray ids = new JSONArray();
					ids.put(rid);
					header.put("refers_to", ids);
					header.put("download_status", 1);
					
					MessageController.getInstance().putMessage(header, false, 2, true);
		
				}
				catch (JSONException e)
				{
				}
			}
		});
	}

	@Override
	public void setCache(AudioMessageCache cache)
	{
		//changes the cahce this read/write should be pointing at
		this.cache = cache;
	}

	@Override
	public AudioMessageCache getCache()
	{
		return this.cache;
	}
	
	@Override
	public String getMessageId()
	{
		return this.messageId;
	}

	/**
	 * Decides how many confidence frames a seek should run through before committing to
	 * resume from the candidate sync point.
	 * @param trusted true when the proposed byte is known to be a frame boundary —
	 * requires no confidence scan (1 clean decode is sufficient).
	 *
	 * @return 1 for a trusted byte, NUM_FRAMES_FOR_CONFIDENCE for a regular seek.
	 */
	static int initialConfidenceFrames(boolean trusted)
	{
		return trusted ? 1 : NUM_FRAMES_FOR_CONFIDENCE;
	}

	/**
	 * Decides whether the EOF path should keep waiting for more bytes
	 * (return backbuffer so the player yields) or raise EOF.
	 *
	 * @param isMidSeek true when a seek is in-flight
	 * @param isDownloading true when the message is still being downloaded
	 * @param writtenToEnd  true when {@link AudioMessageCache#isWrittenToEnd()}
	 *                      is true — the cache has been written through its end.
	 * @return true when the decoder should not raise EOF yet and should
	 *         instead return backbuffer so the player yields.
	 */
	static boolean shouldWaitForMoreBytesOnEof(boolean isMidSeek, boolean isDownloading, boolean writtenToEnd)
	{
		// Example: mid-seek, not downloading and not written to end gives true. Any call with
		// isMidSeek false gives false.
		return isMidSeek && (isDownloading || !writtenToEnd);
	}

	/**
	 * Decides whether the mid-seek wait in readFrame() should keep waiting for
	 * more bytes or give up and raise EOF due to a no-progress timeout.
	 *
	 * @param midSeekWaitStartTime   wall-clock ms when the current wait began
	 * @param midSeekWaitLastProgressBytes cache write-tail bytes recorded at last progress
	 * @param currentWriteBytes      cache write-tail bytes at the current EOF hit
	 * @param now                    current wall-clock time in ms
	 * @param noProgressTimeoutMs    the no-progress window after which to give up
	 * @return true when the wait should be terminated and EOF raised
	 */
	static boolean shouldTimeoutMidSeekWait(long midSeekWaitStartTime,
	                                         int midSeekWaitLastProgressBytes,
	                                         int currentWriteBytes,
	                                         long now,
	                                         long noProgressTimeoutMs)
	{
		// A wait that never started cannot time out.
		if (midSeekWaitStartTime == 0)
		{
			return false;
		}
		// Progress is being made — no timeout.
		if (currentWriteBytes > midSeekWaitLastProgressBytes)
		{
			return false;
		}
		// No progress since the last hit. Time out only when the stall has
		// persisted for longer than noProgressTimeoutMs.
		return (now - midSeekWaitStartTime) > noProgressTimeoutMs;
	}
}
