/*
 * Persists private group chat job Bundles in five file-backed tape2 queues (high, mid, mid retry,
 * low, low retry) and drains them on one background thread through
 * PrivateGroupChatCreatorService.onHandleIntent. Callers add jobs with the insert methods. Broker
 * messages about key registration, timeline sync and result manager setup call runJobs, which
 * notifies QLOCK to wake the runner. The runner sleeps until the timeline is synced, the device is
 * active, the result manager is initialized and the high, mid or low queue holds work. It then
 * runs high, mid and low jobs in that order under the shared store lock, and failed jobs that may
 * retry move to the matching retry queue.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.WorkerThread;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.SyncController;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Used as a lazily created singleton; the private constructor opens the files, subscribes to
 * broker messages and starts the runner at once.
 */
public class PrivateGroupChatPersistentStore implements NativeMessageObserver {

	private final String mStoreFilePathLowPriority;
	private final String mStoreFilePathLowRetryPriority;
	private final String mStoreFilePathHighPriority;
	private final String mStoreFilePathMidPriority;
	private final String mStoreFilePathMidRetryPriority;
	private ObjectQueue<Bundle> mBundleQueueLowPriority, mBundleQueueLowRetryPriority;
	private ObjectQueue<Bundle> mBundleQueueMidPriority, mBundleQueueMidRetryPriority;
	private ObjectQueue<Bundle> mBundleQueueHighPriority;
	/**
	 * The raw QueueFiles are kept beside their ObjectQueue wrappers so clearData and closeFiles
	 * can clear and close the files directly.
	 */
	private QueueFile mLQueueFile, mLRQueueFile;
	private QueueFile mMQueueFile, mMRQueueFile;
	private QueueFile mHQueueFile;

	/**
	 * Static monitor guarding queue contents: inserts, pending counts and the whole drain pass
	 * synchronize on it, so an insert waits until a running pass ends.
	 */
	private static final Object Private_GroupChat_PersistentStore_LOCK = new Object();
	private static PrivateGroupChatPersistentStore mPrivateGroupChatPersistentStore = null;
	/**
	 * A single-thread executor, so only one runner loop runs at a time; clear stops it with
	 * shutdownNow.
	 */
	private final ScheduledThreadPoolExecutor deamonThread = new ScheduledThreadPoolExecutor(1);
	/**
	 * Set before the runner is submitted and reset only when the runner is interrupted, so later
	 * restartJobsRunnable calls return without starting a second loop.
	 */
	private volatile boolean isJobRunnerRunning = false;

	private static RVLog logger = new RVLog("PrivateGroupChatPersistentStore");

	public static synchronized PrivateGroupChatPersistentStore getInstance() {
		if (null == mPrivateGroupChatPersistentStore) {
			mPrivateGroupChatPersistentStore = new PrivateGroupChatPersistentStore();
		}
		return mPrivateGroupChatPersistentStore;
	}

	/**
	 * Tears down the creator service, then clears the store (stopping its runner and emptying
	 * every queue) and closes the files; the next getInstance builds a fresh store that reopens
	 * them.
	 */
	public static synchronized void destroy() {
		PrivateGroupChatCreatorService.destroy();
		if (null != mPrivateGroupChatPersistentStore) {
			mPrivateGroupChatPersistentStore.clear();
			mPrivateGroupChatPersistentStore.closeFiles();
		}
		mPrivateGroupChatPersistentStore = null;
	}

	private PrivateGroupChatPersistentStore() {
		mStoreFilePathLowPriority = LanvodexApplication.getInstance().getFilesDir() + File.pathSeparator + "PrivateChatJobsFileLowPriority";
		mStoreFilePathLowRetryPriority = LanvodexApplication.getInstance().getFilesDir() + File.pathSeparator + "PrivateChatJobsFileLowRetryPriority";
		mStoreFilePathHighPriority = LanvodexApplication.getInstance().getFilesDir() + File.pathSeparator + "PrivateChatJobsFileHighPriority";
		mStoreFilePathMidPriority = LanvodexApplication.getInstance().getFilesDir() + File.pathSeparator + "PrivateChatJobsFileMidPriority";
		mStoreFilePathMidRetryPriority = LanvodexApplication.getInstance().getFilesDir() + File.pathSeparator + "PrivateChatJobsFileMidRetryPriority";
		// Queues must exist before observers are registered and the runner starts, because both
		// read queue sizes right away.
		initLowPriorityQ();
		initMidPriorityQ();
		initHighPriorityQ();

		registerEvents();
		restartJobsRunnable();
	}

	/**
	 * SneakyThrows lets an IOException from opening a queue file escape unchecked, so it surfaces
	 * from the constructor and getInstance.
	 */
	@SneakyThrows
	private void initMidPriorityQ() {
		mMQueueFile = new QueueFile.Builder(new UndeletableFile(mStoreFilePathMidPriority)).build();
		mBundleQueueMidPriority = ObjectQueue.create(mMQueueFile, new BundleConverter());
		mMRQueueFile = new QueueFile.Builder(new UndeletableFile(mStoreFilePathMidRetryPriority)).build();
		mBundleQueueMidRetryPriority = ObjectQueue.create(mMRQueueFile, new BundleConverter());
	}

	@SneakyThrows
	private void initLowPriorityQ() {
		mLQueueFile = new QueueFile.Builder(new UndeletableFile(mStoreFilePathLowPriority)).build();
		mBundleQueueLowPriority = ObjectQueue.create(mLQueueFile, new BundleConverter());
		mLRQueueFile = new QueueFile.Builder(new UndeletableFile(mStoreFilePathLowRetryPriority)).build();
		mBundleQueueLowRetryPriority = ObjectQueue.create(mLRQueueFile, new BundleConverter());
	}

	@SneakyThrows
	private void initHighPriorityQ() {
		mHQueueFile = new QueueFile.Builder(new UndeletableFile(mStoreFilePathHighPriority)).build();
		mBundleQueueHighPriority = ObjectQueue.create(mHQueueFile, new BundleConverter());
	}

	@Override
	public void handleMessage(String messageName, Object value) {
		// A value of an unexpected type fails its cast and is logged by the catch instead of
		// propagating.
		try {
			switch (messageName) {
				case "key_registration_request_complete":
					SessionManager.RequestResult requestResult = (SessionManager.RequestResult) value;
					boolean bSuccess = requestResult.success;
					// Only a successful registration request wakes the runner; a failed one is
					// ignored.
					if (bSuccess)
						runJobs();
					break;

				case "syncing status":
					SyncController.SyncFlags flags = (SyncController.SyncFlags) value;
					// Only the two completion flags wake the runner; other sync flags fall
					// through.
					if (flags == SyncController.SyncFlags.SYNC_TIMELINE_COMPLETE || flags == SyncController.SyncFlags.SYNC_COMPLETE) {
						runJobs();
					}
					break;
				case "key_registration_complete":
				case "result_manager_initialized":
					runJobs();
					break;
			}
		} catch (Exception e) {
			Utils.handleException(logger, e);
		}
	}

	/**
	 * Blocks the calling thread on QLOCK until runJobs notifies it; an interrupt is logged, not
	 * rethrown.
	 */
	@WorkerThread
	private void waitForJobs() {
		try {
			synchronized (QLOCK) {
				QLOCK.wait();
			}
		} catch (Exception ex) {
			Utils.handleException(logger, ex);
		}
	}

	/**
	 * Wakes the runner if it is waiting on QLOCK, then starts a runner if none is active;
	 * restartJobsRunnable returns at once when one already runs.
	 */
	public void runJobs() {
		try {
			synchronized (QLOCK) {
				QLOCK.notify();
			}
			restartJobsRunnable();
		} catch (Exception ex) {
			Utils.handleException(logger, ex);
		}
	}

	private final Object QLOCK = new Object();
	private void restartJobsRunnable() {

		if (isJobRunnerRunning)
			return;

		isJobRunnerRunning = true;
		Runnable runnable = () -> {

			while (true) {

				// These first reads only feed the status log; they are read again under QLOCK
				// because they may change before the lock is taken.
				boolean isTimelineComplete = SyncController.getInstance().isTimelineComplete();
				boolean isActiveDevice = LanvodexEncryptionCode.getInstance().isActiveDevice();
				boolean isResultManagerInitialized = LanvodexEncryptionCode.getInstance().isPrivateGroupChatResultManagerInitialized();

				logger.info("iTLC " + isTimelineComplete + "  iAD " + isActiveDevice + " H " + getPendingHighPriorityJobCount() + " M " + getPendingMidPriorityJobCount() + " MR " + getPendingMidRetryPriorityJobCount() + " L " + getPendingLowPriorityJobCount() + " LR " + getPendingLowRetryPriorityJobCount() + " iRI " + isResultManagerInitialized);

				synchronized (QLOCK) {
					isTimelineComplete = SyncController.getInstance().isTimelineComplete();
					isActiveDevice = LanvodexEncryptionCode.getInstance().isActiveDevice();
					isResultManagerInitialized = LanvodexEncryptionCode.getInstance().isPrivateGroupChatResultManagerInitialized();
					// Waits when sync is unfinished, the device is inactive, the result manager is
					// not initialized, or the high, low and mid queues are all empty; retry queues
					// alone never keep the runner going. Example: H 0, M 0, L 0, MR 3 waits until
					// a notify, then re-checks.
					if ((!isTimelineComplete || !isActiveDevice) ||
							((getPendingHighPriorityJobCount() <= 0 && getPendingLowPriorityJobCount() <= 0
									&& getPendingMidPriorityJobCount() <= 0) ||
									(!isResultManagerInitialized))) {
						try {
							// wait releases QLOCK so runJobs can take it and notify; a spurious
							// wakeup is harmless because the loop re-checks.
							QLOCK.wait();
						} catch (InterruptedException ex) {
							// An interrupt, as from shutdownNow in clear, restores the flag, marks
							// no runner active and ends the loop.
							Thread.currentThread().interrupt();
							isJobRunnerRunning = false;
							return;
						}
						// Woken up: re-check the state before running anything
						continue;
					}
				}

				// Holding the store lock for the whole pass keeps inserts and count reads out
				// until every queue has had one pass; the loop then re-checks the wait condition.
				synchronized (Private_GroupChat_PersistentStore_LOCK) {
					runHighPriorityJobs();
					runMidPriorityJobs();
					runLowPriorityJobs();
				}
			}
		};

		deamonThread.execute(runnable);
	}

	/**
	 * Handles only the jobs present when the call starts: each head is peeked, handed to the
	 * creator service, copied to the retry queue with its retry count bumped if it failed and may
	 * retry, then removed either way. Since count is taken up front, a queue that is its own retry
	 * target does not reprocess re-added jobs: with 3 jobs where 1 fails and may retry, the loop
	 * runs 3 times and leaves that 1 job at the tail.
	 */
	private void runJobs(ObjectQueue<Bundle> queueToRun, ObjectQueue<Bundle> queueToInsertIfNotSuccess) {
		try {
			if (queueToRun == null || queueToRun.size() == 0)
				return;
			boolean status = false;
			int count = queueToRun.size();
			for (int i = 0 ; i < count ; i++) {
				Bundle bundle = queueToRun.peek();
				try {
					try {
						// A thrown exception counts as failure, so the job still gets a retry
						// decision.
						status = PrivateGroupChatCreatorService.getInstance().onHandleIntent(bundle);
					} catch (Exception e) {
						Utils.handleException(logger, e);
						status = false;
					}
					if (!status && PrivateGroupChatManager.canRetry(bundle)) {
						PrivateGroupChatManager.incrementBundleRetryCount(bundle);
						queueToInsertIfNotSuccess.add(bundle);
					}
					// Runs after the retry add, so if the add throws the remove is skipped and the
					// next iteration handles the same head again.
					queueToRun.remove();
				} catch (Exception ex) {
					Utils.handleException(logger, ex);
				}
			}
		} catch (Exception e) {
			Utils.handleException(logger, e);
		}
	}

	private void runLowPriorityJobs() {
		runJobs(mBundleQueueLowPriority, mBundleQueueLowRetryPriority);
		// Retries run after new low jobs and feed back into the same queue, so a job that failed
		// in the first call gets a second attempt in this same pass.
		runJobs(mBundleQueueLowRetryPriority, mBundleQueueLowRetryPriority);
	}

	private void runMidPriorityJobs() {
		runJobs(mBundleQueueMidPriority, mBundleQueueMidRetryPriority);
		runJobs(mBundleQueueMidRetryPriority, mBundleQueueMidRetryPriority);
	}

	private void runHighPriorityJobs() {
		// Failed high jobs that may retry go to a new in-memory queue dropped when the call
		// returns, so they are not kept.
		runJobs(mBundleQueueHighPriority, ObjectQueue.createInMemory());
	}

	private void clearData() throws IOException {
		mBundleQueueLowPriority.clear();
		mBundleQueueLowRetryPriority.clear();
		mBundleQueueMidPriority.clear();
		mBundleQueueMidRetryPriority.clear();
		mBundleQueueHighPriority.clear();
		mHQueueFile.clear();
		mMQueueFile.clear();
		mMRQueueFile.clear();
		mLQueueFile.clear();
		mLRQueueFile.clear();
	}

	/**
	 * Stops the runner via shutdownNow, which interrupts its wait, then empties all five queues;
	 * after shutdownNow the executor rejects new tasks, so this instance runs no more jobs.
	 */
	@WorkerThread
	public void clear() {
		try {
			if (null != deamonThread)
				deamonThread.shutdownNow();
			clearData();
		} catch (Exception ex) {
			Utils.handleException(logger, ex);
		}
	}

	/**
	 * Closes all five files; the first close that throws skips the rest and is logged.
	 */
	private void closeFiles() {
		try {
			mHQueueFile.close();
			mMQueueFile.close();
			mMRQueueFile.close();
			mLQueueFile.close();
			mLRQueueFile.close();
		} catch (Exception ex) {
			Utils.handleException(logger, ex);
		}
	}

	/**
	 * Appends under the store lock, so it blocks while a drain pass runs; it does not notify, so
	 * the job runs on the runner's next pass or the next broker message.
	 */
	@WorkerThread
	public void insertLowPriorityJob(Bundle bundle) throws IOException {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			mBundleQueueLowPriority.add(bundle);
		}
	}

	/**
	 * Same as the low insert, into the mid queue drained after high and before low.
	 */
	@WorkerThread
	public void insertMidPriorityJob(Bundle bundle) throws IOException {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			mBundleQueueMidPriority.add(bundle);
		}
	}

	/**
	 * Same, into the high queue drained first in each pass.
	 */
	@WorkerThread
	public void insertHighPriorityJob(Bundle bundle) throws IOException {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			mBundleQueueHighPriority.add(bundle);
		}
	}

	/**
	 * Logs the head and every item of the low queue at error level; an empty queue logs nothing.
	 */
	private void printLowPriorityQueue() {
		try {
			if(mBundleQueueLowPriority.size() == 0)
				return;
			Bundle bundle = mBundleQueueLowPriority.peek();
			logger.error("\n\n\nJORDAN- ***********START**LOW************");
			logger.error("JORDAN- head" + PrivateGroupChatManager.toString(bundle));
			logger.error("JORDAN- queue ");
			List<Bundle> bundleList = mBundleQueueLowPriority.asList();
			if(CollectionUtils.isEmpty(bundleList)) {
				logger.error("\n\n\nJORDAN- *************END**LOW**********\n\n");
				return;
			}
			for(Bundle tBundle : bundleList) {
				logger.error("JORDAN- Item " + PrivateGroupChatManager.toString(tBundle) + "\n\n");
			}
			logger.error("\n\n\nJORDAN- *************END**LOW**********\n\n");

		} catch (Exception e) {
			Utils.handleException(logger, e);
		}
	}

	/**
	 * Same dump for the high queue.
	 */
	private void printHighPriorityQueue() {
		try {
			if(mBundleQueueHighPriority.size() == 0)
				return;
			Bundle bundle = mBundleQueueHighPriority.peek();
			logger.error("\n\n\nJORDAN- ***********START**HIGH************");
			logger.error("JORDAN- head" + PrivateGroupChatManager.toString(bundle));
			logger.error("JORDAN- queue ");
			List<Bundle> bundleList = mBundleQueueHighPriority.asList();
			if(CollectionUtils.isEmpty(bundleList)) {
				logger.error("\n\n\nJORDAN- *************END**HIGH**********\n\n");
				return;
			}
			for(Bundle tBundle : bundleList) {
				logger.error("JORDAN- Item " + PrivateGroupChatManager.toString(tBundle) + "\n\n");
			}
			logger.error("\n\n\nJORDAN- *************END**HIGH**********\n\n");

		} catch (Exception e) {
			Utils.handleException(logger, e);
		}
	}

	/**
	 * The names must match the case labels in handleMessage, or those messages never wake the
	 * runner.
	 */
	private void registerEvents() {
		MessageBroker.registerObserverForNativeMessage(this, "syncing status", true);
		MessageBroker.registerObserverForNativeMessage(this, "key_registration_request_complete", true, false);
		MessageBroker.registerObserverForNativeMessage(this, "key_registration_complete", true, false);
		MessageBroker.registerObserverForNativeMessage(this, "result_manager_initialized", true, false);
	}

	/**
	 * File whose delete does nothing and returns false; every queue file is opened through it, so
	 * delete requests leave the data on disk.
	 */
	static class UndeletableFile extends File {

		private static final long serialVersionUID = 1L;

		public UndeletableFile(String path) {
			super(path);
		}

		@Override
		public boolean delete() {
			// Do nothing, do not delete
			return false;
		}
	}

	/**
	 * Pending counts are read under the store lock, so during a drain pass they block until it
	 * ends.
	 */
	private int getPendingLowPriorityJobCount() {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			return mBundleQueueLowPriority.size();
		}
	}

	private int getPendingLowRetryPriorityJobCount() {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			return mBundleQueueLowRetryPriority.size();
		}
	}

	public int getPendingMidPriorityJobCount() {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			return mBundleQueueMidPriority.size();
		}
	}

	public int getPendingMidRetryPriorityJobCount() {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			return mBundleQueueMidRetryPriority.size();
		}
	}

	public int getPendingHighPriorityJobCount() {
		synchronized (Private_GroupChat_PersistentStore_LOCK) {
			return mBundleQueueHighPriority.size();
		}
	}

	/**
	 * Tape2 converter that stores each Bundle as marshalled Parcel bytes, with the layout written
	 * and read by PrivateGroupChatManager.
	 */
	static class BundleConverter implements ObjectQueue.Converter<Bundle> {


		public BundleConverter() {
		}

		@Override
		public Bundle from(byte[] source) throws IOException {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(source, 0, source.length);
			// unmarshall leaves the position at the end of the data, so it is rewound before
			// reading.
			parcel.setDataPosition(0);
			Bundle bundle = PrivateGroupChatManager.readParcel(parcel);
			parcel.recycle();
			return bundle;
		}

		@Override
		public void toStream(Bundle bundle, OutputStream stream) throws IOException {
			Parcel parcel = Parcel.obtain();
			PrivateGroupChatManager.writeToParcel(parcel, bundle);
			stream.write(parcel.marshall());
			parcel.recycle();
		}
	}

}
