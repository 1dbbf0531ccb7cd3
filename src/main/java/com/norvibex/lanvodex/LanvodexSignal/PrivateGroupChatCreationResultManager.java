/*
 * Keeps a thread id to creation-status map for private group chats, backed by the
 * "group_chat_creation_status" table. The constructor submits a background job that loads every
 * row into the map. isPrivateGroupChatResultManagerInitialized reports whether that job has
 * finished, and on success it also posts "result_manager_initialized". Adds and removes update the
 * map first, then the table, with table writes serialized on a static lock.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.annotation.WorkerThread;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.Future;

import org.whispersystems.libsignal.util.guava.Optional;

public class PrivateGroupChatCreationResultManager {
    /**
     * Concurrent map because the background loader and callers on other threads read and write it
     * at the same time.
     */
    private volatile Map<String,PrivateGroupChatResultHolder> privateGroupChatResultHolderMap =
            new ConcurrentHashMap<>(15);
    public static final int GROUP_CHAT_STATUS_LOADER_ID = 10001;
    /**
     * Static, so table writes from every instance are serialized, not only those from one manager.
     */
    private static final Object GROUP_CHAT_CREATE_STATUS_TABLE_LOCK = new Object();
    private static RVLog logger = new RVLog("PrivateGroupChatCreationResultManager");
    private RVDB rvdb;
    /**
     * Handle to the loading job; null after clear(), which makes the initialized check return
     * false.
     */
    private Future mPopulateThreadStatus = null;

    public PrivateGroupChatCreationResultManager() {
        rvdb = RVDB.getInstance();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                populatePrivateGroupChatMap();
            }
        };
        // The map is filled asynchronously. Callers should check
        // isPrivateGroupChatResultManagerInitialized before relying on its contents.
        mPopulateThreadStatus = LanvodexApplication.getInstance().submitGeneralBackgroundJob(task);
    }

    //During application restart, the private group chat map is populated during startup.
    //But, callers of this class may rely on this population of data, hence isPrivateGroupChatResultManagerInitialized will indeed ensure that the privateGroupChatResultHolderMap is populated.
    public boolean isPrivateGroupChatResultManagerInitialized() {
        // Copied to a local so a concurrent clear() cannot set it to null between the null check
        // and isDone(). isDone() is also true if loading returned early on a null cursor or caught
        // an exception.
        Future populateThreadStatus = mPopulateThreadStatus;
        return (populateThreadStatus != null && populateThreadStatus.isDone());
    }
    public void clear () {
        // After clear() the map stays empty and is not reloaded, since nothing resubmits the job.
        privateGroupChatResultHolderMap.clear();
        mPopulateThreadStatus = null;
    }

    private void populatePrivateGroupChatMap () {
        // Passing true builds a SELECT DISTINCT on thread_id and status; with no where clause,
        // every row is read.
        String selectAllQuery = SQLiteQueryBuilder.buildQueryString(true, "group_chat_creation_status", new String[]{"thread_id","status"},null,null, null, null,null);

        Cursor cursor = rvdb.query(selectAllQuery);

        if (cursor == null)
            return;

        try {
            while(cursor.moveToNext()){
                String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                PrivateGroupChatResultHolder privateGroupChatResultHolder = new PrivateGroupChatResultHolder(threadId, status);
                privateGroupChatResultHolderMap.put(threadId,
                        privateGroupChatResultHolder);
            }
            // Posted only after every row has loaded; on an exception the catch block reports the
            // error and nothing is posted.
            MessageBroker.postMessage("result_manager_initialized", Boolean.TRUE, false);
        } catch (Exception e){
            logger.error(" Unable to populate pgcs DS ");
            ErrorReporter.log(" Unable to populate pgcs DS ");
            ErrorReporter.report(e);
        } finally {
            cursor.close();
        }
    }
    @WorkerThread
    protected void addPrivateGroupChat (String threadId, int status) {
        PrivateGroupChatResultHolder temp = new PrivateGroupChatResultHolder(threadId, status);
        // The map is updated before the table write, so readers see the new status even while the
        // write is still pending.
        privateGroupChatResultHolderMap.put(threadId,temp);

        ContentValues cv = new ContentValues();
        cv.put("thread_id",threadId);
        cv.put("status",status);
        String whereClause = SQLUtils.createWhereClause("thread_id", threadId);
        // The insert-or-update matches on thread_id, so a second add for the same thread
        // overwrites its status and does not add a row.
        synchronized (GROUP_CHAT_CREATE_STATUS_TABLE_LOCK) {
            rvdb.insertOrUpdateTableSync("group_chat_creation_status", cv, whereClause, null);
        }
    }
    //Description - used to get the group chat creation status.
    protected Optional<PrivateGroupChatResultHolder> getPrivateGroupChatCreationStatus (String threadId) {
        //If there is an entry return it else return an absent Optional.
        return Optional.fromNullable(privateGroupChatResultHolderMap.get(threadId));
    }

    protected void removeEntriesForThreadId (String threadId) {
        // Removing an id that is not in the map is harmless; the delete still runs against the
        // table.
        PrivateGroupChatResultHolder temp = privateGroupChatResultHolderMap.remove(threadId);
        String whereClause = SQLUtils.createWhereClause("thread_id", threadId);
        synchronized (GROUP_CHAT_CREATE_STATUS_TABLE_LOCK) {
            rvdb.deleteFromTableSync("group_chat_creation_status", whereClause, null);
        }
    }
}
