/*
 * Keeps outgoing server requests as rows of a "dropbox" SQLite table until the server acknowledges
 * them, and sends them through an upload service. issueDropboxRequest queues the row insert on a
 * background executor and starts an upload. That upload's status delegate, and a broadcast
 * receiver, route completion and error callbacks to onCompleted and onError, which delete the row,
 * keep it, mark it terminal or re-issue it. Stored rows are re-sent by dispatchDropboxFromDB, by
 * reIssuePendingJobs (in batches or through a WorkManager job) or by
 * executeUploadsDirectFromDropbox. processOffsets removes rows the server reports complete, and
 * shutdown stops uploads, deletes every row and clears the static singleton.
 */
package com.norvibex.lanvodex.MessageControl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.DB.DBConstants;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.NetworkUpload.ReIssuePendingUploadsWorker;
import com.norvibex.lanvodex.Network.NetworkUpload.ServerResponse;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadInfo;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadNotificationConfig;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadRequest;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadServiceBroadcastReceiver;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadStatusDelegate;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadTask;
import com.norvibex.lanvodex.Network.NetworkUpload.LanvodexUploadRequest;
import com.norvibex.lanvodex.Network.NetworkUpload.LanvodexUploadTask;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.JSONUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code here reaches the dropbox through the static getInstance. Every callback below looks the
 * instance up again when it runs, so after shutdown clears it a callback acts on a newly built
 * dropbox.
 */
@Singleton
public class PostMessageDropbox implements DropboxInterface {
   /**
    * Only onError and onCompleted do any work. Both move the handling off the receiver's callback
    * thread and onto the dropbox's own executor.
    */
   public static class LanvodexUploadServiceBroadcastReceiver extends UploadServiceBroadcastReceiver {
      @Override
      public void onProgress(Context context, final UploadInfo uploadInfo) {
         /*
          * empty implementation
          */
      }
      
      @Override
      public void onError(final Context context, final UploadInfo uploadInfo,
                          final ServerResponse serverResponse, final Exception exception) {
         // The handler is wrapped so that its database work runs on the dropbox executor.
         // executeJobOnBackgroundExecutor rebuilds that executor first if it has been shut down.
         Runnable o = new Runnable() {
            @Override public void run() {
               ((PostMessageDropbox) getInstance()).onError(context, uploadInfo, serverResponse,
                                                            exception);
            }
         };
         
         ((PostMessageDropbox) PostMessageDropbox.getInstance()).executeJobOnBackgroundExecutor(o);
      }
      
      @Override
      public void onCompleted(final Context context, final UploadInfo uploadInfo, final ServerResponse serverResponse) {
         // Two hops: first the application's general background job, which then submits to the
         // dropbox executor. getInstance is called inside that job, so if the singleton must be
         // built, its constructor's database query does not run on the receiver's thread.
         LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override public void run() {
               final Runnable o = new Runnable() {
                  @Override public void run() {
                     ((PostMessageDropbox) PostMessageDropbox.getInstance()).onCompleted(context, uploadInfo,
                                                                                         serverResponse);
                  }
               };
   
               ((PostMessageDropbox) PostMessageDropbox.getInstance()).executeJobOnBackgroundExecutor(o);
            }
         });

         
      }
      
      @Override
      public void onCancelled(Context context, UploadInfo uploadInfo) {
         
      }
   }
   
   /**
    * Implementation of delegate for Uploading messages via UploadService
    */
   private static class LanvodexUploadStatusDelegate implements UploadStatusDelegate {
      /**
       * Unlike the broadcast receiver, this delegate calls onError and onCompleted directly on
       * whatever thread the upload library invokes it from, with no executor hop.
       */
      @Override
      public void onProgress(final Context context, final UploadInfo uploadInfo) {
      }
      
      @Override
      public void onError(final Context context, final UploadInfo uploadInfo, final ServerResponse serverResponse,
                          final Exception exception) {
   
         ((PostMessageDropbox) getInstance()).onError(context, uploadInfo, serverResponse, exception);

      }
      
      @Override
      public void onCompleted(final Context context, final UploadInfo uploadInfo, final ServerResponse serverResponse) {
         ((PostMessageDropbox) getInstance()).onCompleted(context, uploadInfo, serverResponse);
      }
      
      @Override
      public void onCancelled(final Context context, final UploadInfo uploadInfo) {
         
      }
   }
   
   /**
    * Receiver registration and executor creation sit inside the same try as the query. If the
    * query throws, the exception propagates and neither is set up.
    */
   @WorkerThread
   @Inject public PostMessageDropbox() {
      Cursor cursor = null;

      try {
         // Seeds SessionManager's dropbox sequence number with the highest stored rowid.
         cursor = RVDB.getInstance().query("SELECT MAX(rowid) from dropbox;");
      
         if (cursor.moveToFirst()) {
            long seqnum = cursor.getLong(0);
            SessionManager.getInstance().setDropBoxSeqnumber(seqnum);
         }

         // The receiver is registered with the application context, so upload broadcasts reach
         // this instance until shutdown unregisters it.
         lanvodexUploadServiceBroadcastReceiver = new LanvodexUploadServiceBroadcastReceiver();
         lanvodexUploadServiceBroadcastReceiver.register(LanvodexApplication.getContext());
         createBackgroundJobExecutor();
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   
   /**
    * Lazy creation is synchronized, so concurrent first calls build only one dropbox. shutdown
    * resets the volatile field to null, so the next call constructs a new one, registering a new
    * receiver and creating a new executor.
    */
   public static synchronized DropboxInterface getInstance() {
      if (instance == null) {
         instance = new PostMessageDropbox();
      }
      
      return instance;
   }
   
   /**
    * Column positions are resolved once per cursor so the row loops can read by index. A column
    * the query did not select gets -1. For example, getListOfResumableMessageIDs selects only
    * json, so every index except JSON is -1 there.
    */
   public static class DropboxCursorIndex {
      
      final int EPHEMERAL;
      final int URI;
      final int ROWID;
      final int CONTENT_TYPE;
      final int JSON;
      public final int BINARY_DATA;
      public final int MESSAGE_ID;
      public final int STREAMING_FILE_PATH;
      public final int CLIENT_STATE_IS_TERMINAL;
      
      public DropboxCursorIndex(final Cursor cursor) {
         EPHEMERAL = cursor.getColumnIndex("ephemeral");
         URI = cursor.getColumnIndex("uri");
         ROWID = cursor.getColumnIndex("rowid");
         CONTENT_TYPE = cursor.getColumnIndex("content_type");
         JSON = cursor.getColumnIndex("json");
         BINARY_DATA = cursor.getColumnIndex("binary_data");
         MESSAGE_ID = cursor.getColumnIndex("message_id");
         STREAMING_FILE_PATH = cursor.getColumnIndex("streaming_file_path");
         CLIENT_STATE_IS_TERMINAL = cursor.getColumnIndex("client_state_is_terminal");
      }
   }
   
   /**
    * Also called by executeJobOnBackgroundExecutor to replace an executor that is missing or has
    * been shut down.
    */
   private void createBackgroundJobExecutor() {
      executor = Utils.createExecutor("PostMessageDropbox");
   }
   
   /**
    * Sends every stored row straight through SessionManager rather than the upload service. Each
    * row's failure is caught in issueRequestFromCursor, so only a failing query or index lookup
    * reaches the outer catch and ends the loop.
    */
   @WorkerThread public void dispatchDropboxFromDB() {
      Cursor cursor = null;
      try {
         RVDB db = RVDB.getInstance();
         String sql = DROPBOX_REQUEST_QUERY;
         cursor = db.query(sql);
         // At log level 1 or below the cursor and query are passed to safeLogCursorStructure.
         if (Debug.PostMessageDropbox.logLevel <= 1) {
            safeLogCursorStructure(cursor, sql, null);
         }
         
         DropboxCursorIndex index = new DropboxCursorIndex(cursor);
         
         if (cursor.moveToFirst()) {
            do {
               issueRequestFromCursor(cursor, index);
            } while (cursor.moveToNext());
         }
      } catch (Exception e) {
         Utils.handleException(logger, e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   
   private void issueRequestFromCursor(Cursor cursor, DropboxCursorIndex index) {
      try {
         // Rows already marked terminal are skipped
         if (index.CLIENT_STATE_IS_TERMINAL >= 0
               && cursor.getInt(index.CLIENT_STATE_IS_TERMINAL) == 1) {
            return;
         }

         issueNetworkRequest(createRequest(cursor, index));
      } catch (Exception e) {
         safeLogRequestError(cursor, index, e);
      }
   }
   
   /**
    * Every exception raised here, while reading the row or while reporting, is swallowed. A bad
    * row therefore can never end the dispatch loop in dispatchDropboxFromDB.
    */
   private void safeLogRequestError(Cursor cursor, DropboxCursorIndex index, Exception e) {
      try {
         cursor.getString(index.URI);
         cursor.getString(index.CONTENT_TYPE);
         cursor.getString(index.MESSAGE_ID);
         cursor.getLong(index.ROWID);
         JSONUtils.optJSONObject(cursor.getString(index.JSON)).optString("message_id");
         
         Utils.handleException(logger, e);
      } catch (Exception e1) {
         /*
          * Do nothing.  We tried.
          */
      }
   }
   
   /**
    * Builds a request from the cursor's current row without moving the cursor. Ephemeral is true
    * only when the column holds exactly 1. The message and thread ids come from keys in the JSON
    * post body, not from the message_id column, and a missing key gives "".
    */
   private static SessionManagerRequest createRequest(Cursor cursor, DropboxCursorIndex index) {
      
      String endpoint = cursor.getString(index.URI);
      String contentTypeString = cursor.getString(index.CONTENT_TYPE);
      
      SessionManagerRequest request = new SessionManagerRequest();
      request.setPostBody(cursor.getString(index.JSON));
      request.setBinaryData(cursor.getBlob(index.BINARY_DATA));
      request.setEndpoint(endpoint);
      request.setRowid(cursor.getLong(index.ROWID));
      request.setEphemeral(convertIntToBoolean(cursor.getInt(index.EPHEMERAL)));
      request.setContentType(MessageHeader.getContentTypeFromString(contentTypeString));
      // Marks the request as one rebuilt from a stored row.
      request.setDispatchSrc("db");
      request.setStreamingFilePath(cursor.getString(index.STREAMING_FILE_PATH));
      
      /*
       * Set message_id and thread_ids
       */
      if (!request.getEndpoint().equals("2/cs/update_addressbook")) {
         if (request.getPostBody() != null) {
            JSONObject json = JSONUtils.optJSONObject(request.getPostBody());
            request.setMessageId(json.optString("message_id", ""));
            request.setThreadId(json.optString("thread_id", ""));
         }
         else {
            String msg = "Failed trying " + request.toString() + " because of empty post body";
            // The error is only reported; the request is still returned without message or thread
            // id.
            ErrorReporter.report(new Exception(msg));
         }
      }
      
      return request;
   }
   
   /**
    * Requests flagged don't-retry or cancelled are dropped before anything is stored.
    */
   @Override
   public void issueDropboxRequest(SessionManagerRequest request) {
      if (request == null || request.getDontRetry() || request.isCancelled()) {
         return;
      }

      // The insert is only queued on the executor, so the row may be written after the upload
      // below has already started.
      insertMessageIntoDropboxTable(request.getMessageId(), request.getPostBody(), request.getBinaryData(), request.getStreamingFilePath(),
                                    request.getEndpoint(), request.getRowid(), request.getContentType().toString());

      /*
       * The UploadService will be issued Request
       */
      issueNetworkServiceRequest(request);
   }
   
   /**
    * The executor is rebuilt if it is missing or shut down, for example when a callback arrives
    * after shutdown. A rejected submission is logged, not thrown to the caller.
    */
   private void executeJobOnBackgroundExecutor(Runnable runnable) {
      if (executor == null || executor.isShutdown()) {
         createBackgroundJobExecutor();
      }
      
      try {
         executor.submit(runnable);
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }
   }
   
   /**
    * For a profile-picture upload the row is removed only if ProfilesController reports that it
    * committed the acknowledgement. A false result returns early and leaves the row in place so it
    * can be re-issued later. Other uploads are always removed here.
    */
   private void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
      try {
         SessionManagerRequest originalRequest = serverResponse.getSessionManagerRequest();

         if (isProfilePictureUpload(originalRequest)) {
            boolean commitSucceeded = ProfilesController.getInstance()
                                                        .onProfilePictureUploadAcknowledged(originalRequest.getMessageId(), originalRequest.getRowid());
            if (!commitSucceeded) {
               return;
            }
         }

         getInstance().removeFromDropbox(originalRequest);
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }
   }

   /**
    * Both conditions must hold: the message id starts with "profile_picture_" and the content type
    * is IMAGE. For example, "profile_picture_7" sent as VIDEO gives false, and a null message id
    * gives false.
    */
   static boolean isProfilePictureUpload(@Nullable SessionManagerRequest sessionManagerRequest) {
      if (sessionManagerRequest == null) {
         return false;
      }
      return StringUtils.startsWith(sessionManagerRequest.getMessageId(), "profile_picture_")
            && sessionManagerRequest.getContentType() == MessageHeader.CONTENT_TYPES.IMAGE;
   }
   
   /**
    * The outcomes are checked in order: keep the row, mark it terminal, or delete it and possibly
    * re-issue it.
    */
   private void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
      try {
         SessionManagerRequest originalRequest = serverResponse.getSessionManagerRequest();

         // Retryable profile picture failures keep their dropbox row
         if (isProfilePictureUpload(originalRequest) && isRetryableUploadFailure(serverResponse.getHttpCode())) {
            return;
         }

         // A terminal dead-thread failure is flagged on the request so it will not retry or be
         // rescheduled. The row is marked terminal instead of deleted, and the batched and direct
         // re-issue paths skip terminal rows.
         if (isTerminalDeadThreadFailure(originalRequest, serverResponse.getHttpCode(), serverResponse.getBodyAsString())) {
            originalRequest.setDontRetry(true);
            originalRequest.setCancelled(true);
            originalRequest.dontRescheduleJob();
            markDropboxRowTerminal(originalRequest, TERMINAL_REASON_DEAD_THREAD_420);
            return;
         }

         // Any other failure deletes the row.
         getInstance().removeFromDropbox(originalRequest);

         // A re-issue calls issueDropboxRequest, which writes the row back and starts a new
         // upload. It happens only when the request is set to be rescheduled and SessionManager
         // allows another dead-thread retry.
         if (originalRequest.isSetToBeRescheduled() && SessionManager.shouldReissueDeadThreadRetry(originalRequest)) {
            getInstance().issueDropboxRequest(originalRequest);
         }
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }
   }
   
   private void issueNetworkServiceRequest(SessionManagerRequest sessionManagerRequest) {
      try {
         // When the session is offline no upload starts, but any stored row stays, so a later
         // re-issue can pick it up. If the online check itself throws, the exception is logged and
         // the upload proceeds.
         if (!SessionManager.getInstance().isSessionOnline()) {
            ErrorReporter.log("issueNetworkServiceRequest: skipping, session not online, msgId=" + sessionManagerRequest.getMessageId());
            return;
         }
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }

      /*
       * Core upload library stuff
       */
      final UploadRequest request = new LanvodexUploadRequest(LanvodexApplication.getContext(), sessionManagerRequest.getMessageId(),
                                                           sessionManagerRequest);
      
      /*
       * CALLBACKS FOR UPDATES ON THE UPLOAD PROCESS
       */
      request.setMaxRetries(maxInMemoryRetries);
      // The delegate routes this upload's completion and errors back to onCompleted and onError.
      request.setDelegate(new LanvodexUploadStatusDelegate());
      UploadNotificationConfig config = new UploadNotificationConfig();
      config.setRingToneEnabled(Boolean.FALSE);
      request.setNotificationConfig(config);

      request.startUpload();
   }
   
   /**
    * Adds query arguments and sends the request through SessionManager. An empty post body is
    * cleared to null. The local postBody keeps the original value, so an "invite" request with an
    * empty body still gets an email argument of "".
    */
   private SessionManagerRequest issueNetworkRequest(SessionManagerRequest sessionManagerRequest) throws JSONException {
      /*
       * Configure request params
       */

      if (sessionManagerRequest.isEphemeral()) {
         sessionManagerRequest.addQueryArg("ephemeral", "YES");
      }

      sessionManagerRequest.addQueryArg("now", "0");
      sessionManagerRequest.addQueryArg("Rv_session_key", "");

      final String endpoint = sessionManagerRequest.getEndpoint();
      final String postBody = sessionManagerRequest.getPostBody();

      if (StringUtils.isEmpty(postBody)) {
         sessionManagerRequest.setPostBody(null);
      }

      if (endpoint.equals("invite")) {
         sessionManagerRequest.addQueryArg("email", postBody);
      } else if (endpoint.equals("2/cs/upload_body") && StringUtils.isNotEmpty(postBody)) {
         final JSONObject json = new JSONObject(postBody);
         // getString throws JSONException when message_id is missing. issueRequestFromCursor then
         // catches it and skips that row.
         sessionManagerRequest.addQueryArg("message_id", json.getString("message_id"));
      }

      addFileDeletionDelegateIfNeeded(sessionManagerRequest);

      return SessionManager.getInstance().request(sessionManagerRequest);
   }
   
   /**
    * Wraps the delegate only for post_message or upload_body requests that have a streaming file
    * path and IMAGE or VIDEO content. For example, an AUDIO upload with a file path is left
    * unwrapped. The existing delegate is kept inside the wrapper and still receives every
    * callback.
    */
   static void addFileDeletionDelegateIfNeeded(@NonNull SessionManagerRequest request) {
      final boolean isPostMessage = StringUtils.equals(request.getEndpoint(), "2/cs/post_message");
      final boolean isBodyUpload = StringUtils.equals(request.getEndpoint(), "2/cs/upload_body");
      final boolean isMediaUpload = StringUtils.isNotEmpty(request.getStreamingFilePath());
      final boolean isImageUpload = request.getContentType().equals(MessageHeader.CONTENT_TYPES.IMAGE);
      final boolean isVideoUpload = request.getContentType().equals(MessageHeader.CONTENT_TYPES.VIDEO);
      
      if ((isPostMessage || isBodyUpload) && isMediaUpload && (isImageUpload || isVideoUpload)) {
         request.setDelegate(new DeleteFileWhenDoneDelegate(request.getDelegate()));
      }
   }
   
   /**
    * Unlike inserts and deletes, this update runs synchronously on the caller's thread. A rowId of
    * 0 or below is ignored, and failures are logged, not thrown.
    */
   @Override public void updatePostBodyForRowId(long rowId, @NonNull String postBody) {
      if (rowId <= 0) {
         return;
      }

      try {
         final ContentValues values = new ContentValues();
         values.put("json", postBody);

         RVDB.getInstance().updateTableSync("dropbox", values, "rowid=?", new String[]{ String.valueOf(rowId) });
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }
   }
   
   /**
    * Returns a cursor already on its first row, or null when the table is empty. The caller owns
    * the cursor and must close it, for example through closePostDropboxCursor.
    */
   @VisibleForTesting public Cursor getPostMessageDropboxCursorForAllMessages() {
      String sql = DROPBOX_REQUEST_QUERY;
      Cursor cursor = RVDB.getInstance().query(sql);
      if(cursor != null && cursor.moveToFirst()) {
         return cursor;
      }
      if(cursor != null) {
         cursor.close();
      }
      return null;
   }
   
   /**
    * Converts the current row and then advances, so repeated calls walk the cursor. It returns
    * null once past the last row. It does not check the terminal flag; callers that skip terminal
    * rows read it with isTerminalRow before calling.
    */
   @VisibleForTesting
   public SessionManagerRequest getNextPendingSessionManagerRequest(Cursor cursor) {
      
      DropboxCursorIndex index = new DropboxCursorIndex(cursor);
      
      if (cursor.isAfterLast()) {
         return null;
      } else {
         SessionManagerRequest request = createRequest(cursor, index);
         cursor.moveToNext();
         return request;
      }
   }
   
   @VisibleForTesting
   public void closePostDropboxCursor(Cursor cursor) {
      if (cursor != null) {
         cursor.close();
      }
   }
   
   /**
    * Stops each active upload whose task id equals a stored row's message id. The rows themselves
    * are kept.
    */
   @Override
   public void cancelExistingJobs() {
      Cursor cursor = getPostMessageDropboxCursorForAllMessages();
      // The list of active task ids is read once, before the cursor walk.
      List<String> ids = UploadService.getTaskList();
      Set<String> uploadIDs = new HashSet<>(ids);
      if(cursor != null) {
         try {
            SessionManagerRequest sessionManagerRequest = getNextPendingSessionManagerRequest(cursor);
            while (sessionManagerRequest != null) {
               try{
                  if (uploadIDs.contains(sessionManagerRequest.getMessageId())) {
                     try {
                        UploadService.stopUpload(sessionManagerRequest.getMessageId());
                     } catch (Exception e) {
                        Utils.handleException(logger, e);
                     }
                  }
               } catch (Exception e){
                  Utils.handleException(logger, e);
               }
               sessionManagerRequest = getNextPendingSessionManagerRequest(cursor);
            }
         } catch (Exception e){
            Utils.handleException(logger, e);
         }
         closePostDropboxCursor(cursor);
      }
   }
   
   /**
    * In the foreground, uploads are restarted right away in batches. In the background, or when
    * the foreground check throws, the work is handed to WorkManager.
    */
   @Override
   public void reIssuePendingJobs() {
      boolean inForeground = false;
      try {
         inForeground = LanvodexApplication.getInstance() != null && LanvodexApplication.getInstance().isInForeground();
      } catch (Exception e) {
         // Fall through to WorkManager
      }

      if (inForeground) {
         ErrorReporter.log("reIssuePendingJobs: app in foreground, issuing directly (batched)");
         reIssuePendingJobsBatched();
         return;
      }

      ErrorReporter.log("reIssuePendingJobs: app in background, delegating to WorkManager (direct upload, no UploadService)");
      scheduleReIssuePendingJobsViaWorkManager();
   }

   /**
    * Needs a connected network and uses exponential backoff starting at 10 seconds. The unique
    * name with REPLACE makes a new call supersede any still-pending job of the same name. If
    * enqueueing fails, the batched path runs immediately instead.
    */
   private void scheduleReIssuePendingJobsViaWorkManager() {
      try {
         final Constraints constraints =
               new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

         final OneTimeWorkRequest request =
               new OneTimeWorkRequest.Builder(ReIssuePendingUploadsWorker.class)
                     .addTag("ReIssuePendingUploadsWorker")
                     .setConstraints(constraints)
                     .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                     .build();

         WorkManager.getInstance(LanvodexApplication.getContext())
                    .enqueueUniqueWork("reissue_pending_uploads", ExistingWorkPolicy.REPLACE, request);

         ErrorReporter.log("reIssuePendingJobs: WorkManager request enqueued");
      } catch (Exception e) {
         Utils.handleException(logger, e);
         reIssuePendingJobsBatched();
      }
   }

   /**
    * Works in two passes. While walking the cursor it stops any active upload for each row,
    * including terminal ones, and collects the non-terminal requests. Only after the walk does it
    * start an upload for each collected request.
    */
   @Override
   public void reIssuePendingJobsBatched() {
      Cursor cursor = getPostMessageDropboxCursorForAllMessages();
      List<String> ids = UploadService.getTaskList();
      Set<String> uploadIDs = new HashSet<>(ids);
      if (cursor != null) {
         try {
            ErrorReporter.log("reIssuePendingJobsBatched: " + cursor.getCount() + " pending jobs found");

            // isTerminalRow reads the row the cursor is on now, which is the row the next
            // getNextPendingSessionManagerRequest call turns into a request. Reading it before
            // that call pairs each flag with its own request.
            boolean terminal = isTerminalRow(cursor);
            SessionManagerRequest sessionManagerRequest = getNextPendingSessionManagerRequest(cursor);
            List<SessionManagerRequest> pendingRequests = new ArrayList<>();

            while (sessionManagerRequest != null) {
               try {
                  if (uploadIDs.contains(sessionManagerRequest.getMessageId())) {
                     try {
                        UploadService.stopUpload(sessionManagerRequest.getMessageId());
                     } catch (Exception e) {
                        Utils.handleException(logger, e);
                     }
                  }
                  if (!terminal) {
                     pendingRequests.add(sessionManagerRequest);
                  }
               } catch (Exception e) {
                  Utils.handleException(logger, e);
               }
               terminal = isTerminalRow(cursor);
               sessionManagerRequest = getNextPendingSessionManagerRequest(cursor);
            }

            // Each upload start is wrapped separately, so one failure does not stop the rest.
            for (SessionManagerRequest request : pendingRequests) {
               try {
                  ErrorReporter.log("ReIssuing (batched) - " + request.toString());
                  issueNetworkServiceRequest(request);
               } catch (Exception e) {
                  Utils.handleException(logger, e);
               }
            }
         } catch (Exception e) {
            Utils.handleException(logger, e);
         }
         closePostDropboxCursor(cursor);
      }
   }

   /**
    * Reads all pending jobs from the dropbox DB and executes each directly,
    * returning the number of successes and failures.
    *
    * @return int[] with {@code [successes, failures]}
    */
   public int[] executeUploadsDirectFromDropbox() {
      // Each row is counted once; terminal rows are skipped and not counted. A thrown exception
      // counts as a failure. For example, 3 rows where one throws give {2, 1}. An empty table
      // gives {0, 0}.
      Cursor cursor = getPostMessageDropboxCursorForAllMessages();
      int successes = 0;
      int failures = 0;

      if (cursor == null) {
         return new int[] {0, 0};
      }

      try {
         ErrorReporter.log("executeUploadsDirectFromDropbox: " + cursor.getCount() + " pending jobs found");

         // As in the batched path, the flag is read before the cursor advances so it belongs to
         // the request built next.
         boolean terminal = isTerminalRow(cursor);
         SessionManagerRequest request = getNextPendingSessionManagerRequest(cursor);

         while (request != null) {
            if (terminal) {
               terminal = isTerminalRow(cursor);
               request = getNextPendingSessionManagerRequest(cursor);
               continue;
            }
            try {
               ErrorReporter.log("executeUploadsDirectFromDropbox: executing msgId=" + request.getMessageId());
               // Runs the upload on this thread instead of handing it to the upload service; its
               // boolean result decides which counter grows.
               boolean success = LanvodexUploadTask.executeUploadDirect(request);
               if (success) {
                  successes++;
               } else {
                  failures++;
               }
            } catch (Exception e) {
               failures++;
               Utils.handleException(logger, e);
            }
            terminal = isTerminalRow(cursor);
            request = getNextPendingSessionManagerRequest(cursor);
         }

         ErrorReporter.log("executeUploadsDirectFromDropbox: done, success=" + successes + " fail=" + failures);
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }

      closePostDropboxCursor(cursor);
      return new int[] { successes, failures };
   }

   /**
    * Every stored row is deleted, including terminal ones. The deletes are queued before
    * executor.shutdown, and ExecutorService.shutdown still runs tasks that were already submitted.
    */
   @Override
   public void shutdown() {
      Cursor cursor = getPostMessageDropboxCursorForAllMessages();
      List<String> ids = UploadService.getTaskList();
      Set<String> uploadIDs = new HashSet<>(ids);
      if(cursor != null) {
         SessionManagerRequest sessionManagerRequest = getNextPendingSessionManagerRequest(cursor);
         while (sessionManagerRequest != null) {
            try{
               if (uploadIDs.contains(sessionManagerRequest.getMessageId())) {
                  try {
                     UploadService.stopUpload(String.valueOf(sessionManagerRequest.getMessageId()));
                  } catch (Exception e) {
                     Utils.handleException(logger, e);
                  }
               }
               removeFromDropbox(sessionManagerRequest);
            } catch (Exception e){
               Utils.handleException(logger, e);
            }
            sessionManagerRequest = getNextPendingSessionManagerRequest(cursor);
         }
         closePostDropboxCursor(cursor);
      }
      if (lanvodexUploadServiceBroadcastReceiver != null) {
         lanvodexUploadServiceBroadcastReceiver.unregister(LanvodexApplication.getContext());
      }
      if(executor != null) {
         executor.shutdown();
      }
      UploadTask.shutdown();
      UploadService.shutdown();
      // The next getInstance call builds a fresh dropbox.
      instance = null;
   }
   
   /**
    * The row is always stored as not ephemeral, with terminal set to 0 and an empty state JSON.
    * The rowid column is written explicitly from the request. The binary_data column is set only
    * when data is present.
    */
   private void insertMessageIntoDropboxTable(String message_id, String postBody, byte[] binaryData,
                                                       String streamingFilePath, String endpoint, long rowid, String content_type) {

      final ContentValues values = new ContentValues();

      values.put("ephemeral", Integer.toString(BooleanUtils.toInteger(false)));
      values.put("uri", endpoint);
      values.put("message_id", message_id);
      values.put("json", postBody);
      values.put("rowid", rowid);
      values.put("content_type", content_type);
      values.put("streaming_file_path", streamingFilePath);
      values.put("client_state_is_terminal", 0);
      values.put("client_state_json", "");

      if (binaryData != null) {
         values.put("binary_data", binaryData);
      }

      executor.submit(new Runnable() {
         @Override
         public void run() {
            RVDB.getInstance().insertIntoTableSync("dropbox", values);
         }
      });
   }

   /**
    * The decision depends on the HTTP code, the request's dead-thread retry count, its endpoint
    * and the response body, and is made by DeadThreadTerminalFailureDecider.
    */
   @VisibleForTesting
   static boolean isTerminalDeadThreadFailure(@NonNull SessionManagerRequest request, int httpCode, @NonNull String responseBody) {
      return DeadThreadTerminalFailureDecider.shouldMarkTerminal(httpCode, request.getDeadThreadRetryCount(), request.getEndpoint(),
                                                          responseBody);
   }

   @VisibleForTesting
   static boolean isDeadThreadNoRecipientError(@NonNull String responseBody) {
      return DeadThreadTerminalFailureDecider.isDeadThreadNoRecipientError(responseBody);
   }

   /**
    * Records why the row was made terminal. The prebuilt string is the fallback if building the
    * JSONObject throws; it lacks the endpoint, failure code and retry count. The update targets
    * the rowid when it is positive, otherwise the message id. With neither, nothing is written.
    */
   private void markDropboxRowTerminal(@NonNull SessionManagerRequest request, @NonNull String reason) {
      try {
         final long rowId = request.getRowid();
         final String messageId = request.getMessageId();
         final String endpoint = request.getEndpoint();
         final int lastFailureCode = request.getLastFailure();
         final long timestampMs = System.currentTimeMillis();
         String tempJsonStr = "{"
               + "\"v\":1,"
               + "\"terminal\":true,"
               + "\"reason\":\"" + reason + "\","
               + "\"ts\":" + timestampMs
               + "}";
         try {
            JSONObject json = new JSONObject();
            json.put("v", 1);
            json.put("terminal", true);
            json.put("reason", reason);
            json.put("ts", timestampMs);
            json.put("endpoint", endpoint);
            json.put("last_failure_code", lastFailureCode);
            json.put("dead_thread_retry_count", request.getDeadThreadRetryCount());
            tempJsonStr = json.toString();
         } catch (Exception e) {
            // Intentionally ignore JSON serialization errors and fall back to the
            // pre-built stringified JSON. This path must never throw.
         }
         final String jsonStr = tempJsonStr;

         final ContentValues values = new ContentValues();
         values.put("client_state_is_terminal", 1);
         values.put("client_state_json", jsonStr);

         // Failures inside the queued update are logged on the executor thread and never reach the
         // caller.
         executeJobOnBackgroundExecutor(new Runnable() {
            @Override
            public void run() {
               try {
                  if (rowId > 0) {
                     RVDB.getInstance().updateTableSync("dropbox", values, "rowid=?",
                                                   new String[]{ String.valueOf(rowId) });
                  } else if (StringUtils.isNotEmpty(messageId)) {
                     RVDB.getInstance().updateTableSync("dropbox", values, "message_id=?",
                                                   new String[]{ messageId });
                  }
               } catch (Exception e) {
                  Utils.handleException(logger, e);
               }
            }
         });
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }
   }
  
   /**
    * Counts dropbox rows with a user content type whose message id also appears in the messages
    * table. moveToLast returns false for an empty result, which leaves the count at 0. Any
    * exception is logged and 0 is returned.
    */
   @Override public int getUnsentCountForUserMessages() {
      Cursor cursor = null;
      String sql = null;
      int unsentMessageCount = 0;
      try {
         sql = DBConstants.Query
               .format("SELECT A.message_id, A.rowid FROM dropbox as A ,messages as B WHERE " + "A.content_type IN (%s) "
                             + "AND A.message_id = B.message_id",
                       DBConstants.Query.MESSAGES_USER_CONTENT_TYPES);
         
         cursor = RVDB.getInstance().query(sql);
         
         if (cursor.moveToLast()) {
            unsentMessageCount = cursor.getCount();
         }
      } catch (final Exception e) {
         Utils.handleException(logger, e);
         safeLogCursorStructure(cursor, sql, e);
         return 0;
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return unsentMessageCount;
   }
   
   @VisibleForTesting
   static boolean isRetryableUploadFailure(int httpCode) {
      // Code 0 counts as retryable.
      if (httpCode == 0) {
         return true;
      }

      // Only 400 through 499 are not retryable. For example, 302 gives true, 404 false and 500
      // true.
      return httpCode < HttpURLConnection.HTTP_BAD_REQUEST
            || httpCode >= HttpURLConnection.HTTP_INTERNAL_ERROR;
   }
   
   /**
    * Issues one delete with an IN clause over all the ids, queued on the executor.
    */
   @Override public void removeFromDropbox(@NonNull final Collection<String> messageIds) {
      try {
         final String where = SQLUtils.createWhereInClause("message_id", messageIds);
         executor.submit(new Runnable() {
            @Override
            public void run() {
               RVDB.getInstance().deleteFromTableSync("dropbox", where);
            }
         });
      } catch (Exception e) {
         Utils.handleException(logger, e);
      }
   }
   
   /**
    * A rowid of -1 is skipped.
    */
   @WorkerThread private void removeFromDropbox(final long rowIdToDelete) {
      if(rowIdToDelete != -1) {
         executor.submit(new Runnable() {
            @Override
            public void run() {
               RVDB.getInstance().deleteFromTableSync("dropbox", "rowid=" + rowIdToDelete);
            }
         });
      }
   }
   
   /**
    * Deletes by message id when it is non-empty. Otherwise it deletes by rowid when that is
    * positive. With neither, nothing is deleted.
    */
   @Override public void removeFromDropbox(SessionManagerRequest originalRequest) {
      String messageId = originalRequest.getMessageId();
      if(messageId != null && messageId.length() > 0){
         List<String> messageIDs = new ArrayList<>();
         messageIDs.add(messageId);
         removeFromDropbox(messageIDs);
         return;
      }
      long rowID = originalRequest.getRowid();
      if(rowID > 0){
         removeFromDropbox(rowID);
         return;
      }
   }

   /**
    * Returns the message ids of stored requests whose JSON content_type parses to AUDIO. The type
    * comes from the JSON body, not the content_type column. The result is null when the table is
    * empty or the query fails. A JSON body without message_id ends the scan, and the ids collected
    * before it are returned.
    */
   @Override
   public ArrayList<String> getListOfResumableMessageIDs() {
      Cursor cursor = null;
      ArrayList<String> audioMessageIDs = null;
      try {
         cursor = RVDB.getInstance().query("SELECT json FROM dropbox;");
         if (cursor != null && cursor.moveToFirst()) {
            audioMessageIDs = new ArrayList<>();
            DropboxCursorIndex index = new DropboxCursorIndex(cursor);
            do {
               String json = cursor.getString(index.JSON);
               JSONObject postBody = JSONUtils.optJSONObject(json);
               String content_type = postBody.optString("content_type");
               if (MessageHeader.getContentTypeFromString(content_type) == MessageHeader.CONTENT_TYPES.AUDIO) {
                  String message_id = postBody.getString("message_id");
                  audioMessageIDs.add(message_id);
               }
            } while (cursor.moveToNext());
         }
      } catch(JSONException je){
         // Exceptions here are only logged when the log level is 8 or lower.
         if(Debug.PostMessageDropbox.logLevel <= 8){
            Utils.handleException(logger, je);
         }
      } catch (final Exception ex) {
         if(Debug.PostMessageDropbox.logLevel <= 8){
            Utils.handleException(logger, ex);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return audioMessageIDs;
   }
   
   /**
    * The offsets object is keyed by message id. Rows are deleted, and MessageController told, only
    * for the ids getCompletedMessages confirms.
    */
   @Override public void processOffsets(@NonNull JSONObject offsets) {
      try {
         Collection<String> completedIDs = getCompletedMessages(offsets);
         if(CollectionUtils.isNotEmpty(completedIDs)) {
            removeFromDropbox(completedIDs); 
            MessageController.getInstance().markUploadComplete(completedIDs);
         }
      }catch (Exception e){
         Utils.handleException(logger, e);
      }
   }
   
   /*
    * list of messageIDs which are completed according to the "offsets" arguments
    */
   @NonNull private Collection<String> getCompletedMessages(@NonNull JSONObject offsets) {
      Iterator iterator = offsets.keys();
      List<String> completedMsgs = new ArrayList<>();
      CollectionUtils.addAll(completedMsgs, iterator);
      if (CollectionUtils.isNotEmpty(completedMsgs)) {
         CollectionUtils.filter(completedMsgs, new CompletedMessagesPredicate(offsets));
   
         final Map<String, SessionManagerRequest> messageInfo = getMessageInfo(completedMsgs);
         // When none of the ids has a stored row, the length check is skipped and the complete
         // flag alone decides.
         if (MapUtils.isNotEmpty(messageInfo)) {
            CollectionUtils.filter(completedMsgs, new LengthComparisonPredicate(offsets, messageInfo));
         }
      }
      return completedMsgs;
   }
   
   /**
    * Returns a map keyed by message id with post requests for the specified messages
    *
    * @param messageIds message ids to get post requests for
    * @return map of message id to post request
    */
   @Override public Map<String, SessionManagerRequest> getMessageInfo(@NonNull Collection<String> messageIds) {
      final Map<String, SessionManagerRequest> messageRequests = new ArrayMap<>();
      String sql = SQLiteQueryBuilder.buildQueryString(
            false,
            "dropbox",
            null,
            SQLUtils.createWhereInClause("message_id", messageIds),
            null,
            null,
            null,
            null
      );
      final Cursor cursor = RVDB.getInstance().query(sql);
      if (cursor == null) {
         return messageRequests;
      }
      if (!cursor.moveToFirst()) {
         cursor.close();
         return messageRequests;
      }
      DropboxCursorIndex index = new DropboxCursorIndex(cursor);
      do {
         SessionManagerRequest sessionManagerRequest = createRequest(cursor, index);
         messageRequests.put(sessionManagerRequest.getMessageId(), sessionManagerRequest);
      } while (cursor.moveToNext());
      cursor.close();

      return messageRequests;
   }
   
   /**
    * Returns the number of dropbox rows, or 0 when the query yields no row.
    */
   @WorkerThread private int getCount() {
      Cursor cursor = null;
      int drop_size = 0;
      
      try {
         cursor = RVDB.getInstance().query("SELECT COUNT(*) FROM dropbox;");
         
         if (cursor.moveToFirst()) {
            drop_size = cursor.getInt(0);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return drop_size;
   }

   /**
    * Only exactly 1 maps to true; for example, 2 gives false.
    */
   private static boolean convertIntToBoolean(int value) {
      return value == 1;
   }

   /**
    * Returns false past the last row or when the cursor has no terminal column.
    */
   private static boolean isTerminalRow(Cursor cursor) {
      int column = cursor.getColumnIndex("client_state_is_terminal");
      return !cursor.isAfterLast() && column >= 0 && cursor.getInt(column) == 1;
   }

   private void safeLogCursorStructure(Cursor cursor, String sql, Exception e) {
   }

   /**
    * Keeps an id only when its entry's "complete" value is true; a missing "complete" key counts
    * as false.
    */
   private static class CompletedMessagesPredicate implements Predicate<String> {
      
      private final JSONObject json;
      
      public CompletedMessagesPredicate(JSONObject json) {
         this.json = json;
      }
   
      @Override public boolean evaluate(String id) {
         JSONObject offsetInfo = json.optJSONObject(id);
         return offsetInfo.optBoolean("complete");
      }
   }
   
   /**
    * Ids without a stored request are always kept.
    */
   private static class LengthComparisonPredicate implements Predicate<String> {
      
      private final JSONObject offsetInfo;
      
      private final Map<String, SessionManagerRequest> messageInfo;
      
      public LengthComparisonPredicate(JSONObject offsetInfo, Map<String, SessionManagerRequest> messageInfo) {
         this.offsetInfo = offsetInfo;
         this.messageInfo = messageInfo;
      }
      
      @Override public boolean evaluate(String messageId) {
         long lengthFromServer = offsetInfo.optJSONObject(messageId).optLong("length");
         
         SessionManagerRequest request = messageInfo.get(messageId);
         if (request == null) {
            return true;
         }
         long lengthFromLocal = getLocalFileLength(request);
         
         return lengthFromLocal <= lengthFromServer;
      }
      
      /**
       * AUDIO is measured from the audio cache file. VIDEO and IMAGE use the streaming file if one
       * is set, otherwise the byte count of the binary data, which is 0 when that is null. Any
       * other content type gives 0, which passes whenever the server length is 0 or more.
       */
      private long getLocalFileLength(SessionManagerRequest request) {
         long length = 0;
         switch (request.getContentType()) {
            case AUDIO:
               String audioPath = AudioCache.getMessagePath(request.getMessageId());
               length = getFileSize(audioPath);
               break;
            case VIDEO:
            case IMAGE:
               if (StringUtils.isNotEmpty(request.getStreamingFilePath())) {
                  length = getFileSize(request.getStreamingFilePath());
               } else {
                  length = ArrayUtils.getLength(request.getBinaryData());
               }
               break;
         }
         
         return length;
      }
      
      /**
       * Any failure, such as a path with no file, gives a size of 0.
       */
      private long getFileSize(String path) {
         try {
            File file = new File(path);
            return FileUtils.sizeOf(file);
         } catch (Exception e) {
            return 0;
         }
      }
   }
   
   /**
    * Used to delete non-audio files once they are uploaded
    */
   public static class DeleteFileWhenDoneDelegate extends SimpleRVNetClientDelegate {
      /**
       * Wrapped delegate; it may be null, in which case callbacks are only acted on here.
       */
      private final RVNetClientDelegate delegate;
      
      public DeleteFileWhenDoneDelegate(RVNetClientDelegate delegate) {
         this.delegate = delegate;
      }
      
      /**
       * The wrapped delegate runs first. Then the streaming file is deleted quietly and the row is
       * removed. The wrapped delegate's result is returned, or null when there is none. On failure
       * the file is kept.
       */
      @Override
      public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String responseString) {
         SessionManager.RequestResult result = null;
         
         if (delegate != null) {
            result = delegate.didSucceedWithStatusCode(request, statusCode, responseString);
         }
         
         String path = request.getStreamingFilePath();
         if (StringUtils.isNotEmpty(path)) {
            File fileToDelete = new File(path);
            FileUtils.deleteQuietly(fileToDelete);
         }
         /*
          * The uploaded request is also removed from the dropbox
          */
         getInstance().removeFromDropbox(request);
         
         return result;
      }
      
      @Override
      public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObject) {
         if (delegate != null) {
            delegate.didReceiveJSONObject(request, jsonObject);
         }
      }
      
      @Override
      public void didReceiveChunk(SessionManagerRequest request, int statusCode, byte[] data) {
         if (delegate != null) {
            delegate.didReceiveChunk(request, statusCode, data);
         }
      }
      
      @Override
      public void didFailWithError(SessionManagerRequest request, String error, int statusCode) {
         if (delegate != null) {
            delegate.didFailWithError(request, error, statusCode);
         }
      }
      
      @Override public void didSuccessfullyConnect(SessionManagerRequest request) {
         if (delegate != null) {
            delegate.didSuccessfullyConnect(request);
         }
      }
   }


   /**
    * Selects every column of every dropbox row, terminal ones included.
    */
   private static final String DROPBOX_REQUEST_QUERY = String.format("SELECT * FROM %s;", "dropbox");
   /**
    * Written as the reason in a terminal row's client state JSON.
    */
   private static final String TERMINAL_REASON_DEAD_THREAD_420 = "DEAD_THREAD_420";
   private static final int HTTP_CODE_INTERNAL_SERVER_ERROR = 500;
   private static volatile DropboxInterface instance;

   private static RVLog logger = new RVLog("PostMessageDropbox");
   private LanvodexUploadServiceBroadcastReceiver lanvodexUploadServiceBroadcastReceiver = null;
   /**
    * Runs queued inserts, deletes, terminal marks and upload callbacks off the caller's thread.
    */
   private ScheduledExecutorService executor = null;
   /**
    * Passed to each upload request as its upload-library retry limit.
    */
   private final int maxInMemoryRetries = 8;
   
}
