/*
 * Resolves a hostname to all of its addresses off the caller's thread and reports the result
 * through a TargetCallback.
 */
package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiDNS
{
	static RVLog logger = new RVLog("MultiDNS");
	
	/**
	 * One shared thread for every instance, so lookups run one at a time in submission order.
	 */
	static ExecutorService executor = Executors.newFixedThreadPool(1);;

	void startLookupForHostname(final String host, final TargetCallback cb)
	{
		executor.execute(new  Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InetAddress[] arr = InetAddress.getAllByName(host);
					// The callback runs on the executor thread and receives the InetAddress array
					// as an Object.
					cb.rawAction(arr);
				}
				catch (UnknownHostException e)
				{
					logger.error("DNS Exception " +  Utils.toStackTrace(e));
					// -1 marks a failed resolution, and the exception text is the message.
					cb.rawFailedAction(-1, e.toString());
				}
			}
		});

	}

}
