/*
 * Tracks one message's id, its duration in milliseconds, its byte size and a download percentage.
 * Only the percentage changes during a download, through updateDownloadProgress.
 */
package com.norvibex.lanvodex.PrefetchControl;

import com.norvibex.lanvodex.Utils.RVLog;

public class DownloadingMessage
{
	static RVLog logger = new RVLog("DownloadingMessage"); 
	
	
	private int durationMs;
	/**
	 * Byte size of the message and the divisor for the progress percentage.
	 */
	private int durationBytes;
	private int downloadProgress;
	private String messageId;
	
	
	@Override
	public String toString()
	{
		return "DownloadingMessage [durationMs=" + durationMs
				+ ", durationBytes=" + durationBytes + ", downloadProgress="
				+ downloadProgress + ", messageId=" + messageId + "]";
	}
	public int getDurationMs()
	{
		return durationMs;
	}
	public void setDurationMs(int duration)
	{
		this.durationMs = duration;
	}
	public int getDurationBytes()
	{
		return durationBytes;
	}
	public void setDurationBytes(int size)
	{
		this.durationBytes = size;
	}
	public int getDownloadProgress()
	{
		return downloadProgress;
	}
	public void setDownloadProgress(int downloadProgress)
	{
		this.downloadProgress = downloadProgress;
	}
	public String getMessageId()
	{
		return messageId;
	}
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
	
	public DownloadingMessage(String messageId, int durationMs, int durationBytes) 
	{
		super();
		this.durationMs = durationMs;
		this.durationBytes = durationBytes;
		this.messageId = messageId;
	}
	
	/**
	 * Percentage is offset over durationBytes times 100, truncated: offset 1500 of 4000 bytes
	 * gives 37.5, stored as 37. Offsets past durationBytes give values above 100. If durationBytes
	 * is 0, the float result is NaN or infinite, and the cast yields 0 or Integer.MAX_VALUE.
	 */
	public void updateDownloadProgress(int maxByteOffset)
	{
		downloadProgress = (int) (((float)maxByteOffset/(float)durationBytes)*100);
		logger.debug("DownloadingMessage: Download is now " + maxByteOffset + " OM: " + maxByteOffset + " CPDMS " + durationBytes + " dl progress " + downloadProgress);
	}

	
}
