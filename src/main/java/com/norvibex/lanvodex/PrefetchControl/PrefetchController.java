/*
 * Keeps the messages now being downloaded in a concurrent map keyed by message id, reached through
 * a lazily created singleton. addToDownloading copies a header's id, duration and size into a
 * DownloadingMessage, getDownloadingMessage looks it up for progress updates, and
 * removeFromDownloading drops it.
 */
package com.norvibex.lanvodex.PrefetchControl;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.concurrent.ConcurrentHashMap;

public class PrefetchController
{
	private static RVLog logger= new RVLog("DownloadingMessage");
	
	private ConcurrentHashMap<String, DownloadingMessage> downloadingMap;
	
	private static PrefetchController _instance;

	
	/**
	 * Synchronized so concurrent first calls create a single shared instance. The constructor is
	 * public, though, and instances made directly get their own map.
	 */
	public static synchronized PrefetchController getInstance()
	{
		if(_instance == null)
		{
			_instance =  new PrefetchController();
		}
		

		return _instance;
	}
	
	public PrefetchController()
	{
		downloadingMap = new ConcurrentHashMap<String, DownloadingMessage>();
	}
	
	public void addToDownloading(MessageHeader mh)
	{
		// Progress starts at 0. Putting the same id again replaces the earlier entry and resets
		// its progress. A null id makes ConcurrentHashMap throw.
		DownloadingMessage dm = new DownloadingMessage(mh.getMessageId(), mh.getDurationMs(), mh.getDurationBytes());
		
		downloadingMap.put(mh.getMessageId(),dm);
		
		logger.debug("PrefetchController: Put message in downloading set: " + dm.toString());
	}
	
	public void removeFromDownloading(String messageId)
	{
		// Removing an id that isn't present does nothing.
		downloadingMap.remove(messageId);
		
		logger.debug("PrefetchController: Removed message from downloading set: " + messageId);
	}
	
	public DownloadingMessage getDownloadingMessage(String messageId)
	{
		// Returns null for ids not being downloaded.
		return downloadingMap.get(messageId);
	}
	
	public void prefetchMessage(String messageId)
	{
		
	}
	
	public void pausePrefetching()
	{
		
	}
	
	public void resumePrefetch()
	{
		
	}

}
