/*
 * Queues received audio and image messages for background download, runs get_body requests for
 * audio into an on-disk AudioMessageCache, and writes each outcome back to the message row and to
 * a per-message retry backoff. Headers enter prefetchMessage from the historical database scan,
 * the stuck-download rescan or a fired re-queue. They wait in a timestamp-ordered prefetchQueue
 * that dispatchNext drains while prefetching is running and the preferences allow it.
 * startDownloadIfRequired keeps one cache per message id in downloadingMap, so the demand, retry,
 * prefetch and long-poll paths all attach to the same in-flight download. DownloadHandler writes
 * the chunks, decides between success and shortfall, records the result in GetBodyRetryPolicy and
 * then dispatches the next queued item.
 */
package com.norvibex.lanvodex.Network;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.Analytics.H2Telemetry;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.DefaultFrameCodecImpl;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageHeaderTimestampComparator;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DownloadManager implements DownloadManagerInterface {
  /**
   * Caps one rescan: the query returns at most the 50 newest matching rows.
   */
  private final static int RESCAN_LIMIT = 50;
  private static RVLog logger = new RVLog("DownloadManager");
  /**
   * Message id to its cache, plus a flag for whether a network request is attached. Entries are
   * added when a download starts and are removed by the handler's finally blocks or the
   * fatal-status path. The check-then-put in startDownloadIfRequired holds this map's lock.
   */
  private final Map<String, CachePlusNetwork> downloadingMap = Collections.synchronizedMap(new HashMap<String, CachePlusNetwork>());
  /**
   * shutdown sets this to null, and fireScheduledRequeue compares it with this so that timers
   * belonging to an old instance do nothing.
   */
  private static volatile DownloadManager instance;
  /**
   * Gate for dispatchNext. prefetchMessage and resumePrefetch set it to true; pausePrefetching and
   * shutdown set it to false.
   */
  private boolean running = false;

  /**
   * The head is taken first. Access synchronizes on the list itself, and the same lock also covers
   * the prefetchSet check-and-add in prefetchMessage.
   */
  private final ArrayList<MessageHeader> prefetchQueue = new ArrayList<>();
  /**
   * Ids of audio messages that are queued or in flight, used to drop duplicate prefetches. Image
   * ids are never added. An id is removed on cancel, success, failure or a backoff skip.
   */
  private Set<String> prefetchSet = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Ids whose body arrives through a long-poll request. A non-long-poll start for such an id
   * returns a status without issuing its own get_body.
   */
  private Set<String> longPollMessageIds = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Max age (seconds) for a message to be eligible for prefetch and rescan.
   * Messages older than this won't be downloaded automatically and the
   * rescan query won't pull them in.
   */
  public static final double MAX_HISTORICAL_PREFETCH_TIME = 86400.0; // 24 hours

  /**
   * Stops both the conversation-detail player and the live player for the given message id.
   */
  private static final PlayerRecoveryStopper LEGACY_STOPPER = messageId -> {
    ConversationDetailAudioController.stopActivePlayerForRecovery(messageId);
    AudioUtils.getInstance().stopLivePlayerForRecovery(messageId);
  };

  /*
   * Backoff state for get_body failures, also guarding automatic
   * (prefetch) fetches.
   */
  private volatile GetBodyRetryPolicy retryPolicy = GetBodyRetryPolicy.forActiveSession();

  /**
   * Ids with a pending re-queue timer. A failed add means a timer already exists, which keeps it
   * to one timer per id.
   */
  private final Set<String> scheduledRequeues = Collections.synchronizedSet(new HashSet<>());

  /**
   * Bound to the main looper, so timers fire on the main thread; fireScheduledRequeue then moves
   * the actual prefetch onto a background job.
   */
  private final Handler requeueHandler = new Handler(Looper.getMainLooper());

  /**
   * Token passed to postAtTime, so shutdown can remove every pending re-queue in one call without
   * touching other callbacks on the main looper.
   */
  private final Object requeueToken = new Object();

  /**
   * Test seams — production uses the defaults (null). Tests can inject a
   * recorder for player-stop calls and a synchronous re-queue callback
   * so the backoff guards and post-backoff re-queue can be verified
   * without driving audio or android.os.Handler timers.
   */
  @VisibleForTesting
  static volatile PlayerRecoveryStopper recoveryStopperForTest = null;
  /**
   * When set, scheduling calls this directly with the computed delay instead of posting a timer,
   * and the id is not kept in scheduledRequeues.
   */
  @VisibleForTesting
  static volatile BackoffRequeuer requeuerForTest = null;

  /**
   * Single-method hook that stops playback of one message.
   */
  interface PlayerRecoveryStopper {
    void stop(String messageId);
  }

  /**
   * Receives the header and the delay in milliseconds that the real timer would have waited.
   */
  interface BackoffRequeuer {
    void requeue(MessageHeader mh, long delayMs);
  }

  /**
   * Reads the volatile override once into a local, so the check and the return see the same value.
   */
  private static PlayerRecoveryStopper stopper() {
    PlayerRecoveryStopper override = recoveryStopperForTest;
    return override != null ? override : LEGACY_STOPPER;
  }

  /**
   * Package-private accessor for the current policy, which setRetryPolicyForTest can replace.
   */
  GetBodyRetryPolicy retryPolicy() {
    return retryPolicy;
  }

  /**
   * Automatic-fetch guard: skips a prefetch of {@code mh} while the
   * message's backoff window is still open. Pulls the id out of the
   * prefetchSet so the post-backoff re-queue can re-add it later, then
   * schedules that re-queue.
   *
   * @return true if the caller should drop this header.
   */
  @VisibleForTesting
  boolean skipAutomaticFetchIfBackedOff(MessageHeader mh) {
    String msgId = mh.getMessageId();
    if (!retryPolicy.shouldSkipAutomaticFetch(msgId)) return false;
    // Without this removal, prefetchMessage would reject the header as a duplicate when the
    // re-queue fires.
    prefetchSet.remove(msgId);
    if (Debug.DownloadManager.logLevel <= 4) {
      logger.warn("get_body backoff: skipping automatic fetch of " + msgId
          + " for " + retryPolicy.backoffRemainingMs(msgId) + " ms; re-queue scheduled");
    }
    scheduleRequeueAfterBackoff(mh);
    return true;
  }

  /**
   * Arranges to push {@code mh} back onto the automatic-fetch path once its
   * message-level backoff window closes. At most one re-queue is scheduled
   * per message id at a time.
   */
  private void scheduleRequeueAfterBackoff(final MessageHeader mh) {
    String msgId = mh.getMessageId();
    // Delay equals the remaining window plus the slack. For example, 4,000 ms remaining gives a
    // timer at uptime + 4,250 ms.
    long delay = retryPolicy.backoffRemainingMs(msgId) + REQUEUE_SLACK_MS;
    // An existing timer for this id already covers the re-queue, so a second one is not posted.
    if (!scheduledRequeues.add(msgId)) return;

    final BackoffRequeuer override = requeuerForTest;
    if (override != null) {
      // The id is cleared at once because the test requeuer does not leave a pending timer to
      // track.
      scheduledRequeues.remove(msgId);
      override.requeue(mh, delay);
      return;
    }
    final DownloadManager self = this;
    // postAtTime uses the uptime clock, which does not advance during deep sleep, so the fire can
    // come later than the wall-clock delay.
    requeueHandler.postAtTime(new Runnable() {
      @Override public void run() { self.fireScheduledRequeue(mh); }
    }, requeueToken, SystemClock.uptimeMillis() + delay);
  }

  @VisibleForTesting
  /**
   * Executes a due re-queue on the general background pool. Re-checks the
   * policy at fire time: if a fetch already started another backoff window,
   * prefetchMessage() drops the header again and rearms the timer.
   *
   * @return true when the re-queue was submitted, false when dropped.
   */
  boolean fireScheduledRequeue(final MessageHeader mh) {
    String msgId = mh.getMessageId();
    // Clearing the id first lets prefetchMessage arm a fresh timer if it finds a newer backoff
    // window.
    scheduledRequeues.remove(msgId);
    // A timer left over from a shut-down or replaced instance is ignored.
    if (instance != this) return false;
    // When the policy is disabled, the header is dropped instead of being queued again.
    if (!retryPolicy.isEnabled()) {
      if (Debug.DownloadManager.logLevel <= 4) {
        logger.warn("get_body backoff: re-queue of " + msgId
            + " dropped, policy no longer active (SPDY session)");
      }
      return false;
    }
    final DownloadManager self = this;
    // instance is checked again inside the job because shutdown can run between posting and
    // execution.
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
      @Override public void run() {
        if (instance == self) self.prefetchMessage(mh);
      }
    });
    return true;
  }

  /** Test hook: inject a policy. */
  @VisibleForTesting
  void setRetryPolicyForTest(GetBodyRetryPolicy policy) {
    this.retryPolicy = policy;
  }

  /**
   * Extra delay added after the message-level backoff window closes before
   * a scheduled re-queue fires, so it doesn't land a tick early.
   */
  static final long REQUEUE_SLACK_MS = 250L;

  /**
   * Lazily creates the singleton under the class lock. After shutdown clears instance, the next
   * call builds a fresh manager with empty queues and a new forActiveSession policy.
   */
  public static synchronized DownloadManager getInstance() {
    if (instance == null) {
      instance = new DownloadManager();
    }
    return instance;
  }

  private DownloadManager() {
  }

  /**
   * Stores a new entry with networkAttached false, replacing any existing one, and returns the
   * previous mapping or null, as Map.put does.
   */
  private CachePlusNetwork addToDownloading(MessageHeader mh, AudioMessageCache cache) {
    return downloadingMap.put(mh.getMessageId(), new CachePlusNetwork(cache, false));
  }

  @Override
  public void preloadForPrefetch() {
    // Selects undownloaded audio (download_status 0) from other senders within the last 24 hours,
    // newest first, and prefetches each row. For example, now = 1,000,000 s gives a cutoff of
    // timestamp > 913,600.
    double now = Utils.getNowSecs();
    String q = "SELECT 1 _id, * from messages WHERE " +
        "content_type='audio' AND " +
        "download_status=0 AND " +
            "timestamp > " + (now - MAX_HISTORICAL_PREFETCH_TIME) + " AND " +
            "sender <> '" + SessionManager.getInstance().getUserId() + "' " +
            "ORDER BY timestamp DESC;";
    Cursor c = RVDB.getInstance().query(q);
    try {
      // An empty result only logs; the rescan below still runs.
      if (!c.moveToFirst()) {
if (Debug.DownloadManager.logLevel <= 2) {
  logger.info("Nothing historical to download..");
}
      } else {
        do {
          MessageHeader mh = MessageController.createMessageHeader(c);
          prefetchMessage(mh);
        } while (c.moveToNext());
      }

    } catch (Exception e) {
      if (Debug.DownloadManager.logLevel <= 8) {
        logger.error("PF ?.. " + UtilsTrace.toStackTrace(e));
      }
    } finally {
      c.close();
    }

    rescanForStuckIncompleteAudio();
  }

  /**
   * Clears both the in-flight entry and the long-poll mark for the id.
   */
  public void removeFromDownloading(String messageId) {
    downloadingMap.remove(messageId);
    longPollMessageIds.remove(messageId);
  }

  /**
   * Finds recent audio messages that did not finish downloading and
   * re-queues them for prefetch. Two cases are picked up:
   *
   *   - download_status &lt; 0: earlier failed downloads.
   *   - download_status = 1 (success) BUT the bytes on disk fall short of
   *     duration_bytes: the END marker is removed and the row is downgraded
   *     before re-queuing.
   */
  @Override
  public void rescanForStuckIncompleteAudio() {
    double now = Utils.getNowSecs();
    String q = "SELECT 1 _id, * from messages WHERE " +
        "content_type='audio' AND " +
        "timestamp > " + (now - MAX_HISTORICAL_PREFETCH_TIME) + " AND " +
        "sender <> '" + SessionManager.getInstance().getUserId() + "' AND " +
        "((download_status < 0) OR " +
        "(download_status = 1 AND duration_bytes > 0)) " +
        "ORDER BY timestamp DESC LIMIT " + RESCAN_LIMIT + ";";
    Cursor c = RVDB.getInstance().query(q);
    try {
      // A fresh cursor sits before the first row, so moveToNext visits every row, including the
      // first.
      while (c.moveToNext()) {
        MessageHeader mh = MessageController.createMessageHeader(c);
        String messageId = mh.getMessageId();
        int dbStatus = mh.getDownloadStatus();
        int expected = mh.getDurationBytes();
        long onDisk = AudioMessageCache.offlineSize(messageId);

        if (dbStatus == 1) {
          // "Downloaded" row but bytes on disk are short. Delete the lying
          // END marker + downgrade the row before re-queuing, so the normal
          // retry path picks it up.
          if (expected <= 0 || onDisk + 128 >= expected) {
            continue; // size check passed — file is actually what was promised
          }
          File endMarker = new File(AudioCache.getMessageDirPath(messageId) + File.separator + "END");
          if (endMarker.exists() && !endMarker.delete()) {
            logger.warn("rescan: failed to delete END marker for mid=" + messageId);
          }
          // Writes download status 0 for the row, so the normal prefetch path treats it as not
          // downloaded.
          MessageController.getInstance().markDownloadComplete(messageId, mh.getThreadId(), 0, 5);
          // Reloads the header so that it carries the new status, which dispatchNext reads.
          MessageHeader reload = MessageController.getInstance()
              .messageHeaderForMessageIdFromPersistentStorage(messageId);
          if (reload != null) mh = reload;
        }
        // Rows with a negative status go straight to prefetch, where an open backoff window can
        // still make the automatic path skip them.
        prefetchMessage(mh);
      }
    } catch (Exception e) {
      logger.error("rescan exception: " + UtilsTrace.toStackTrace(e));
    } finally {
      c.close();
    }
  }

  /**
   * Returns the cache of an in-flight download, or null. dispatchNext uses a non-null result to
   * drop duplicates.
   */
  public AudioMessageCache getDownloadingMessageCache(String messageId) {
    CachePlusNetwork cpn = downloadingMap.get(messageId);
    return cpn != null ? cpn.cache : null;
  }

  /**
   * User demand: ballerStatus is true and no backoff check is made, so the fetch starts even
   * inside a backoff window.
   */
  public DownloadStatus demandMessage(MessageHeader mh) {
    return startDownloadIfRequired(mh, true, false);
  }

  /**
   * Re-issues a download for a message. Unlike demandMessage, while the
   * message is in backoff this returns null and schedules a re-queue for
   * when the backoff window closes.
   */
  public DownloadStatus retryMessage(MessageHeader mh) {
    String msgId = mh.getMessageId();
    // Same backoff test as the automatic path; callers must handle the null result.
    if (retryPolicy.shouldSkipAutomaticFetch(msgId)) {
      if (Debug.DownloadManager.logLevel <= 4) {
        logger.warn("get_body backoff: skipping automatic retry of " + msgId
            + " for " + retryPolicy.backoffRemainingMs(msgId) + " ms; re-queue scheduled");
      }
      scheduleRequeueAfterBackoff(mh);
      return null;
    }
    return startDownloadIfRequired(mh, true, false);
  }

  @Override
  public void prefetchMessage(MessageHeader mh) {
    // Timestamps are in seconds. Anything older than 24 hours before now is ignored, so a header
    // from 25 hours ago returns here.
    if (mh.getTimestamp() < (System.currentTimeMillis() / 1e3 - MAX_HISTORICAL_PREFETCH_TIME)) {
      return;
    }
    if (MessageHeader.CONTENT_TYPES.AUDIO.equals(mh.getType())) {
      // Audio already complete on disk is never queued.
      if (AudioCache.getInstance().isDownloadedFully(mh.getMessageId(), mh.getDurationBytes())) {
        if (Debug.DownloadManager.logLevel <= 2) {
logger.info("MDC: @: " + mh.getMessageId() + " Already on disk... not re-downloading");
        }
        return;
      }
    }
    synchronized (prefetchQueue) {
      // The duplicate check and the add happen under the queue lock, so two concurrent calls
      // cannot both enqueue the same audio id.
      if (prefetchSet.contains(mh.getMessageId())) {
if (Debug.DownloadManager.logLevel <= 4) {
  logger.warn("We're already trying to prefetch this, ignoring it.." + mh.toString());
}
        return;
      }
      // Image ids are not tracked, so repeated image prefetches are all queued.
      if (!MessageHeader.CONTENT_TYPES.IMAGE.equals(mh.getType())) {
        prefetchSet.add(mh.getMessageId());
      }
      // If the head is newer than mh, mh is appended and the list is re-sorted with the
      // comparator; otherwise mh goes to the front. For example, with a head at 200, a header at
      // 100 is appended and sorted, and one at 300 goes first.
      if (prefetchQueue.size() > 0 && prefetchQueue.get(0).getTimestamp() > mh.getTimestamp()) {
        prefetchQueue.add(mh);
        Collections.sort(prefetchQueue, new MessageHeaderTimestampComparator());
      } else {
        prefetchQueue.add(0, mh);
      }

    }
    // Prefetching a message also resumes dispatch after a pause, then drains the queue on the
    // caller's thread.
    running = true;
    while (dispatchNext());
  }

  @Override
  public void pausePrefetching() {
    // Only stops new dispatches; requests already in flight continue.
    running = false;
  }

  @Override
  public void resumePrefetch() {
    running = true;
    if (prefetchQueue.size() > 0 && Debug.DownloadManager.logLevel <= 2) {
      logger.info("Resuming prefetch, entering dispatch next... : " + prefetchQueue.size() + " queue=" + prefetchQueue);
    }
    while (dispatchNext());
  }

  /**
   * Handles at most one header per call. Returns true when it took an item, even one it dropped,
   * so callers keep looping; returns false when stopped, disallowed by preferences, the queue is
   * empty, or the header's type is neither audio nor image, which leaves the remaining items
   * queued.
   */
  private boolean dispatchNext() {
    if (!running) {
      return false;
    }
    PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
    // Defaults: prefetch is enabled, and Wi-Fi-only is off.
    if (!prefs.readBoolean("prefetch_enabled", true)) {
      return false;
    }
    if (prefs.readBoolean("prefetch_wifi_only", false)) {
      String connectivity = ConnectivityListener.getInstance().getLastKnownNetworkType();
      if (!connectivity.equals("WIFI")) {
        if (Debug.DownloadManager.logLevel <= 4) {
          logger.warn("Not allowed to resume prefetching now because connectivity is: " + connectivity);
        }
        return false;
      }
    }
    MessageHeader mh = null;
    synchronized (prefetchQueue) {
      if (prefetchQueue.size() > 0) {
        mh = prefetchQueue.remove(0);
      }
    }

    if (mh != null) {
      if (getDownloadingMessageCache(mh.getMessageId()) != null) {
        if (Debug.DownloadManager.logLevel <= 4) {
          logger.warn("We're already in the process of downloading this, as a valid cache item exists.. - drop this " + mh);
        }
        return true;
      } else if (mh.getTimestamp() < (System.currentTimeMillis() / 1e3 - MAX_HISTORICAL_PREFETCH_TIME)) {
        if (Debug.DownloadManager.logLevel <= 4) {
          logger.warn("Too old :  " + mh.getTimestamp() + " / " + prefetchQueue.size());
        }
        return true;
      } else if (mh.getDownloadStatus() >= 400 && mh.getDownloadStatus() < 500) {
        if (Debug.DownloadManager.logLevel <= 4) {
          logger.warn("Previously failed fatally: " + mh.toString());
        }
        removeFromDownloading(mh.getMessageId());

        // Unsuccessful in downloading, scrub
        StorageManager sm = StorageManager.getInstance();
        Bundle b = new Bundle();
        b.putInt("remove_from", 3001);
        b.putString("msg_id", mh.getMessageId());
        sm.cleanupCache(STORAGE_TYPES.DATA_TYPE_AUDIO, b);

        return true;
      }
      if (MessageHeader.CONTENT_TYPES.AUDIO.equals(mh.getType())) {
        // Backoff gating applies only to automatic audio fetches taken from the queue.
        if (skipAutomaticFetchIfBackedOff(mh)) {
          return true;
        }
        // The returned status is ignored here; ballerStatus is false for prefetch.
        startDownloadIfRequired(mh, false, false);
        return true;
      } else if (MessageHeader.CONTENT_TYPES.IMAGE.equals(mh.getType())) {
        if (Debug.DownloadManager.logLevel <= 2) {
          logger.info("Image prefetch for messageId: " + mh.getMessageId());
        }
        ImageCache.getInstance().downloadImage(mh.getMessageId());
        return true;
      }
    }
    return false;
  }

  @Override
  public DownloadStatus injectLongPollRequest(SessionManagerRequest req, MessageHeader mh) {
    // Registers the cache and marks network attached without sending a request, then wires the
    // caller's own request to a DownloadHandler writing into that same cache.
    DownloadStatus ds = startDownloadIfRequired(mh, false, true);
    req.setDelegate(new DownloadHandler(ds.getCache(), mh, true));
    return ds;
  }

  /**
   * Shared start path. existingBytes is read before taking the lock and is used both for the
   * policy's fetch-start record and for choosing the returned status.
   */
  private DownloadStatus startDownloadIfRequired(MessageHeader mh, boolean ballerStatus, boolean isLongPoll) {
    AudioMessageCache mc;
    String messageId = mh.getMessageId();
    int existingBytes = AudioCache.getInstance().length(messageId);
    synchronized (downloadingMap) {
      CachePlusNetwork cpn = downloadingMap.get(messageId);
      // Already in flight: no new request is made. A long-poll caller gets
      // STATUS_EXECUTING_BY_OTHER only if a request is already attached; all other callers get
      // STATUS_EXECUTING at the current write position.
      if (cpn != null) {
        mc = cpn.cache;
        DownloadStatus ds = new DownloadStatus(messageId, mh.getThreadId(),
            isLongPoll && cpn.networkAttached ? SessionManagerRequest.STATUS_EXECUTING_BY_OTHER : SessionManagerRequest.STATUS_EXECUTING,
            ((AudioMessageCache.CachedOutputStream) mc.getOutputStream()).getWritePos(), mh.getFrom());
        ds.setCache(mc);
        return ds;
      } else {

        try {
          mc = new AudioMessageCache(messageId);
          mc.resetReaderWriter(false);
        } catch (Exception e) {
          if (Debug.DownloadManager.logLevel <= 8) {
            logger.error("Exception in startDownloadIfRequired : " + UtilsTrace.toStackTrace(e));
          }
          return new DownloadStatus(messageId, mh.getThreadId(), 0, 0, mh.getFrom());
        }

        // Already complete on disk: returns status 1 at 100 percent and registers nothing.
        if (mc.isWrittenToEnd()) {
          DownloadStatus ds = new DownloadStatus(messageId, mh.getThreadId(), 1, 100, mh.getFrom());
          ds.setCache(mc);
          return ds;
        }

        // Registered while still holding the lock, so a concurrent call sees the entry and takes
        // the in-flight branch.
        addToDownloading(mh, mc);
        if (Debug.DownloadManager.logLevel <= 2) {
logger.info ("Submitted message " + mh.toString() + " for download scheduling");
        }
      }
    }

    mc.attachDetachWriter(true);

    // A long-poll request owns this id. The entry stays registered, but networkAttached is not set
    // here.
    if (!isLongPoll && longPollMessageIds.contains(messageId)) {
      if (Debug.DownloadManager.logLevel <= 4) {
        logger.warn("Already being handled by MLP for " + messageId);
      }
      DownloadStatus ds = new DownloadStatus(messageId, mh.getThreadId(), SessionManagerRequest.STATUS_EXECUTING,
          ((AudioMessageCache.CachedOutputStream) mc.getOutputStream()).getWritePos(), mh.getFrom());
      ds.setCache(mc);
      return ds;
    }
    CachePlusNetwork cpn = downloadingMap.get(messageId);
    if (cpn == null) {
      cpn = addToDownloading(mh, mc);
    }
    // Makes this entry count in getNumDownloading.
    cpn.networkAttached = true;
    // The long-poll caller sends its own request, so none is issued here.
    if (isLongPoll) {
      DownloadStatus ds = new DownloadStatus(mh.getMessageId(), mh.getThreadId(), SessionManagerRequest.STATUS_EXECUTING, 0, mh.getFrom());
      ds.setCache(mc);
      return ds;
    }

    SessionManagerRequest req = new SessionManagerRequest();
    setRequestParameters(mh, ballerStatus, req);
    // Opens the policy's fetch record with the bytes already on disk. The handler later closes it
    // with recordFetchEnd or recordFetchAbandoned.
    retryPolicy.recordFetchStart(messageId, existingBytes);
    req.setDelegate(new DownloadHandler(mc, mh, isLongPoll));
    req = SessionManager.getInstance().request(req);
    // A request already cancelled by the time request() returns closes the record without counting
    // as a failure.
    if (req.isCancelled()) {
      retryPolicy.recordFetchAbandoned(messageId);
    }
    DownloadStatus result = null;
    // A request that is not executing, with nothing on disk, reports its own status at 0.
    // Otherwise the result reports executing at the cache's current write position.
    if (req.getStatus() != SessionManagerRequest.STATUS_EXECUTING && existingBytes == 0) {
      result = new DownloadStatus(messageId, mh.getThreadId(),
          req.getStatus(), 0, mh.getFrom());
    } else {
      result = new DownloadStatus(messageId, mh.getThreadId(),
          SessionManagerRequest.STATUS_EXECUTING,
          ((AudioMessageCache.CachedOutputStream) mc.getOutputStream()).getWritePos(), mh.getFrom());
    }
    result.setCache(mc);
    return result;
  }

  /**
   * Also used by didFailWithError to turn a long-poll request into a get_body request. Sets
   * no-retry on the request and marks GetBodyRetryPolicy as owning retry decisions.
   */
  private static void setRequestParameters(MessageHeader mh, boolean ballerStatus, SessionManagerRequest req) {
    req.setEndpoint("get_body");
    req.addQueryArg("Rv_session_key", SessionManager.getInstance().getSessionKey());
    req.addQueryArg("message_id", mh.getMessageId());
    req.setMessageId(mh.getMessageId());
    req.setThreadId(mh.getThreadId());
    req.setBallerStatus(ballerStatus);
    req.setContentType(MessageHeader.CONTENT_TYPES.AUDIO);
    req.setScanMode(RVNetClient.SCAN_MODE_BINARY);
    req.setDontRetry(true);
    req.setFilename(LanvodexApplication.getInstance().getFilesDir() + File.separator + mh.getMessageId());
    // Retry decisions for this request are owned by GetBodyRetryPolicy.
    req.setRetryPolicyOwned(true);
  }

  /**
   * One handler per request. It writes chunks to the cache's output stream, broadcasts progress at
   * most once per second, and on completion updates the row, the policy and the shared sets before
   * dispatching more work. As an inner class it uses the manager's prefetchSet, retryPolicy and
   * dispatchNext.
   */
  class DownloadHandler implements RVNetClientDelegate {
    private final static int BROADCAST_DOWNLOAD_STATUS_INTERVAL = 1000;
    private AudioMessageCache cache;
    private String messageId;
    /**
     * Bytes received in this attempt. 0 marks the first chunk and triggers writer setup; the
     * counter is reset on cancel and at the end.
     */
    private int maxByteOffset;
    private long lastReportedTime;
    private int durationBytes;
    private String threadId;
    private long lastBroadcast;
    private AudioMessageCache.CachedOutputStream os;
    private MessageHeader mh;
    private boolean isLongPoll;

    public DownloadHandler(AudioMessageCache cache, MessageHeader mh, boolean isLongPoll) {
      this.cache = cache;
      this.mh = mh;
      if (mh != null) {
        messageId = mh.getMessageId();
        threadId = mh.getThreadId();
        durationBytes = mh.getDurationBytes();
        this.isLongPoll = isLongPoll;
      }
      if (cache != null) {
        os = (AudioMessageCache.CachedOutputStream) cache.getOutputStream();
      }
    }

    @Override
    public void didReceiveChunk(SessionManagerRequest sessionManagerRequest, int length, byte[] bytes) {
      // First-chunk setup. For a resume (an offset query argument is present), the write position
      // moves to the end of the file on disk; for example, 6,000 bytes on disk means new bytes are
      // written from position 6,000.
      if (maxByteOffset == 0) {
        try {
          cache.attachDetachWriter(true);
          cache.resetReaderWriter(false);

          if (sessionManagerRequest.getQueryArgs().containsKey("offset")) {
            int currentDiskSize = (int) AudioMessageCache.offlineSize(messageId);
            if (currentDiskSize > 0) {
              cache.setWritePosition(currentDiskSize);
            }
          }
        } catch (Exception e) {
          if (Debug.DownloadManager.logLevel <= 8) {
          logger.error("Exception in didReceiveChunk : " + UtilsTrace.toStackTrace(e));
          }
        }
      }
      try {
        os.write(bytes, 0, length);
      } catch (IOException e) {
        if (Debug.DownloadManager.logLevel <= 8) {
        logger.error("IOException in didReceiveChunk " + UtilsTrace.toStackTrace(e) + " cache: " + cache);
        }
    // Cache issues, for whatever reason e.g. too large, failures
    // Bail out from pulling any more
        sessionManagerRequest.setCancelled(true);
      }
      // Counted even when the write failed.
      maxByteOffset += length;
      long now = System.currentTimeMillis();
      if (now - lastBroadcast > BROADCAST_DOWNLOAD_STATUS_INTERVAL) {
        // Example: 2,500 of 10,000 bytes gives 25. When durationBytes is 0 or less, the percentage
        // is forced to 1.
        int percentage = (int) ((float) maxByteOffset / durationBytes * 100);
        DownloadStatus ds = new DownloadStatus(mh.getMessageId(), mh.getThreadId(), 0, percentage, mh.getFrom());
        if (durationBytes <= 0) {
          ds.setPercentage(1);
        }
        MessageBroker.postMessage("download update", ds, threadId, false);
        lastBroadcast = now;
      }
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest sessionManagerRequest, JSONObject jsonObject) {
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest sessionManagerRequest) {
    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest req, int statusCode, String responseMessage) {
      // The finally block below always clears the long-poll mark and the in-flight entry,
      // including on the cancel and shortfall returns.
      try {
        // A cancelled request writes no end state to the row; it only drops the live message and
        // frees the id for a later prefetch.
        if (req.isCancelled()) {
          if (Debug.DownloadManager.logLevel <= 4) {
logger.warn("This requst: " + req.toString() + "  was cancelled. cache: " + cache);
          }
          prefetchSet.remove(messageId);
          // Cancelled is neither success nor failure — abandon any
          // in-flight fetch-start record so a later fetch can't be miscounted
          // as a consecutive failure.
          retryPolicy.recordFetchAbandoned(messageId);
          maxByteOffset = 0;
          Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
          if (conversation != null) {
            conversation.removeLiveMessage(messageId);
          }
          return null;
        }
        // A fresh header supplies the expected size. If it is null, expected becomes 0 and the
        // size gate below passes.
        MessageHeader mh = MessageController.getInstance().messageHeaderForMessageId(messageId);

        try {
          if (mh == null && Debug.DownloadManager.logLevel <= 4) {
            logger.warn("No mh yet for " + req.toString());
          }
          // Flushed before the write position is read.
          cache.flush();
        } catch (Exception e) {
          if (Debug.DownloadManager.logLevel <= 8) {
            logger.error("IOException in didSucceedWithStatusCode " + UtilsTrace.toStackTrace(e) + " " + e.toString() + " " + cache);
          }
        }
        int endStatus = 1;
        try {
          AudioMessageCache.CachedOutputStream cos = (AudioMessageCache.CachedOutputStream) cache.getOutputStream();
          boolean errorCase = cos == null || cos.getWritePos() <= 0;
          if (!errorCase) {
            // Size gate: a successful response with fewer bytes written than
            // the message's duration bytes means the stream was short. Don't
            // mark the file final; hand over to didFailWithError so a resume
            // can pick up from the on-disk bytes.
            long expected = (mh != null) ? mh.getDurationBytes() : 0;
            long actual = cos.getWritePos();
            // Same 128-byte tolerance as the rescan. With expected = 10,000, actual = 9,880 gives
            // 10,008 and passes; actual = 9,800 gives 9,928, so the request is handed to
            // didFailWithError.
            if (expected > 0 && (actual + 128) < expected) {
              if (Debug.DownloadManager.logLevel <= 8) {
                logger.error("trailer/EOF said success but writePos=" + actual +
                    " < durationBytes=" + expected +
                    " (shortfall=" + (expected - actual) + ") for mid=" + messageId +
                    " \u2014 NOT writing END marker; falling through to didFailWithError so resume can retry");
              }
              didFailWithError(req, "shortfall_on_success", RVNetClient.ERR_INCOMPLETE_BODY);
              return null;
            }
            // Marks the cache complete only after the size gate has passed.
            cache.markWrittenToEnd();
          } else {
            // Empty body on a successful response. If bytes from an earlier
            // attempt are on disk, keep them and treat this as a failure so a
            // resume can retry; otherwise drop the empty file.
            long localBytes = AudioMessageCache.offlineSize(messageId);
            if (localBytes > 0) {
              if (Debug.DownloadManager.logLevel <= 8) {
                logger.error("Empty 200 for a resume with " + localBytes +
                    " bytes on disk; keeping them, treating as no progress " + req);
              }
              didFailWithError(req, "empty_body_on_resume", RVNetClient.ERR_INCOMPLETE_BODY);
              return null;
            }
            if (Debug.DownloadManager.logLevel <= 8) {
              logger.error("We seemingly got zero bytes from the server, yet ended gracefully.. " + req + " cache: " + cache);
            }
            // With no earlier bytes, the empty file is deleted and status 0 is written.
            cache.removeFile();
            endStatus = 0;
          }
          cache.attachDetachWriter(false);
          prefetchSet.remove(messageId);
          // Closes the fetch record with the final on-disk size, the HTTP status and no
          // Retry-After value.
          retryPolicy.recordFetchEnd(
              messageId, AudioMessageCache.offlineSize(messageId), statusCode, 0);
        } catch (Exception e) {
          if (Debug.DownloadManager.logLevel <= 8) {
            logger.error("Exception in didSucceedWithStatusCode " + UtilsTrace.toStackTrace(e) + " " + cache);
          }
          // Any exception here deletes the file and reports status 0.
          cache.removeFile();
          endStatus = 0;
        }
        // Writes 1 or 0 to the row, then keeps dispatching queued items.
        notifyEndOfDownload(endStatus);
        while (dispatchNext());
        return null;
      } finally {
        synchronized (longPollMessageIds) {
          if (longPollMessageIds.contains(messageId)) {
            longPollMessageIds.remove(messageId);
          }
        }
        removeFromDownloading(messageId);
      }
    }

    /**
     * If the conversation is not loaded, this returns before the row is marked. Otherwise it marks
     * the row with the given status and notifies observers of the thread's update URI.
     */
    private void notifyEndOfDownload(int downloadStatus) {
      Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
      if (conversation == null) {
        if (Debug.DownloadManager.logLevel <= 8) {
          logger.error("Conversation is NULL for threadId=" + threadId);
        }
        return;
      }
      conversation.removeLiveMessage(messageId);
      MessageController.getInstance().markDownloadComplete(messageId, threadId, downloadStatus, 5);
      LanvodexApplication.getInstance().getContentResolver().notifyChange(
          MessageContentProvider.CONTENT_THREAD_UPDATE_URI.buildUpon().appendPath(threadId).build(),
          null);

      maxByteOffset = 0;
    }

    @Override
    public void didFailWithError(SessionManagerRequest req, String error, int errorCode) {
      try {
        // A request whose endpoint is not get_body came from long poll; its parameters are
        // rewritten in place as a get_body request.
        if (!req.getEndpoint().equals("get_body")) {
          if (Debug.DownloadManager.logLevel <= 4) {
logger.warn("This was a long poll request - rewiring to be a traditional get_body " + req + " " + cache);
          }

          setRequestParameters(mh, false, req);

        }

        // Mark the row for every failure. With the retry policy enabled a
        // 503 is recorded as -503; any other code is recorded as-is.
        int requeueStatus = errorCode;
        // Example: a 503 with the policy enabled is recorded as -503, which the rescan picks up as
        // download_status < 0. A 404 is stored as 404, which dispatchNext later treats as fatal.
        if (errorCode == GetBodyRetryPolicy.HTTP_UNAVAILABLE && retryPolicy.isEnabled()) {
          requeueStatus = -errorCode;
        }
        notifyEndOfDownload(requeueStatus);
        // Frees the id so that a rescan or re-queue can enqueue it again.
        prefetchSet.remove(messageId);

        // Stop the active player before any retry can attach a fresh
        // writer to the on-disk cache.
        boolean stopPlayer = retryPolicy.shouldStopPlayerOnFailure();
        if (stopPlayer) {
          // Production uses LEGACY_STOPPER; tests may inject their own.
          try {
            // Throwable is caught so that a failing stop cannot skip the cache and policy work
            // below.
            stopper().stop(messageId);
          } catch (Throwable t) {
            if (Debug.DownloadManager.logLevel <= 8) {
              logger.error("didFailWithError: stop-for-recovery threw "
                  + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
          }
        }
        try {
          cache.flush();
          long bytesOnDisk = AudioMessageCache.offlineSize(messageId);

          boolean cancelled = req.isCancelled();
          long backoffMs = 0;
          if (cancelled) {
            // Caller aborted — neither a success nor a consecutive
            // failure. Release any open fetch-start record without
            // touching the counter.
            retryPolicy.recordFetchAbandoned(messageId);
          } else {
            // The policy returns the backoff it applied, using the request's Retry-After value.
            backoffMs = retryPolicy.recordFetchEnd(messageId, bytesOnDisk, errorCode, req.getRetryAfter());
          }
          if (Debug.DownloadManager.logLevel <= 4) {
            logger.warn("get_body failure mid=" + messageId
                + " code=" + errorCode
                + " bytesOnDisk=" + bytesOnDisk
                + " backoffMs=" + backoffMs
                + " playerStop=" + stopPlayer
                + " retryAfterMs=" + req.getRetryAfter()
                + " cancelled=" + cancelled);
          }
          // Telemetry for 503s and for any failure that entered backoff;
          // cancelled requests are excluded.
          if (retryPolicy.isEnabled() && !cancelled) {
            if (errorCode == GetBodyRetryPolicy.HTTP_UNAVAILABLE) {
              // Integer division truncates; for example, 2,900 ms is reported as 2 seconds.
              long appliedS = backoffMs / 1000;
              H2Telemetry.track("get_body_503",
                  "retry_after_s", req.getRetryAfter() / 1000,
                  "wait_s", appliedS);
            } else if (backoffMs > 0) {
              H2Telemetry.track("get_body_backoff",
                  "code", errorCode,
                  "wait_s", backoffMs / 1000);
            }
          }
          // Detaches the writer so that a later fetch can attach a fresh one.
          cache.attachDetachWriter(false);
          if (Debug.DownloadManager.logLevel <= 4) {
            logger.warn("Last offset cache details=" + cache.toString());
          }
        } catch (Exception e) {
          if (Debug.DownloadManager.logLevel <= 8) {
            logger.error("Exception in didFailWithError " + UtilsTrace.toStackTrace(e) + " " + e.toString() +" " + cache);
          }
        }
        // Scans the partial file for a duration. -1 means none was found; otherwise the message's
        // duration is updated.
        long remotePossibleDuration = DefaultFrameCodecImpl.scanForPossibleDuration(messageId);
        if (remotePossibleDuration != -1) {
if (Debug.DownloadManager.logLevel <= 4) {
  logger.warn("Updating messageId=" + messageId + " with locally scanned duration=" + remotePossibleDuration);
}
          MessageController.getInstance().updateDurationFromFinished((int) remotePossibleDuration, messageId, threadId);
        }
        while (dispatchNext());
      } finally {
        synchronized (longPollMessageIds) {
          if (longPollMessageIds.contains(messageId)) {
            longPollMessageIds.remove(messageId);
          }
        }
        removeFromDownloading(messageId);
      }
    }
  }

  /**
   * Stops dispatch, resets the policy, cancels this instance's pending re-queue timers, clears the
   * queue and drops the singleton. The in-flight map and the id sets are left as they are;
   * handlers still running refer to this instance.
   */
  public void shutdown() {
    running = false;
    retryPolicy.reset();
    requeueHandler.removeCallbacksAndMessages(requeueToken);
    scheduledRequeues.clear();
    synchronized (prefetchQueue) {
      prefetchQueue.clear();
    }
    instance = null;
  }

  @Override
  public void addLongPollMessageId(String messageId) {
    longPollMessageIds.add(messageId);
  }

  @Override
  public int getNumDownloading() {
    // Counts only entries with a network request attached.
    int count = 0;
    // Iterating a synchronizedMap's values requires holding the map's lock.
    synchronized (downloadingMap) {
      for (CachePlusNetwork cpn : downloadingMap.values()) {
        if (cpn.networkAttached) count++;
      }
    }
    return count;
  }

  /**
   * networkAttached is false when created by addToDownloading and becomes true once a request or
   * long poll is attached.
   */
  static class CachePlusNetwork {
    public AudioMessageCache cache;
    public boolean networkAttached;

    public CachePlusNetwork(AudioMessageCache cache, boolean networkAttached) {
      this.cache = cache;
      this.networkAttached = networkAttached;
    }
  }
}
