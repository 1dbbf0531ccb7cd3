/*
 * Declares prefetch control, a count of active downloads, and hooks for feeding long-poll requests
 * and message IDs into a download manager.
 */
package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.MessageControl.MessageHeader;

public interface DownloadManagerInterface
{
    void resumePrefetch     ();
    void pausePrefetching   ();
    void prefetchMessage    (MessageHeader mh);
    void preloadForPrefetch ();
    void rescanForStuckIncompleteAudio ();
    int getNumDownloading ();
    DownloadStatus injectLongPollRequest (SessionManagerRequest smr, MessageHeader mh);
    void addLongPollMessageId (String mid);
}
