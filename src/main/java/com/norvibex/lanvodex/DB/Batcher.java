/*
 * Serializes database writes onto one dedicated worker thread. Callers put requests of five kinds
 * (raw SQL, insert, update, insert-or-update, bulk insert) on an unbounded blocking queue and
 * return at once. The worker takes them one at a time in FIFO order and runs the matching
 * SQLiteDatabase call. It stores the row id or count, and the operation actually performed, on the
 * request, then passes the request to a separate single-thread executor that invokes the caller's
 * completion. Other failures go to the completion's exception method on the worker thread, and
 * corruption is broadcast as a message instead.
 */
package com.norvibex.lanvodex.DB;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/** Batcher is used when a large number of database operations may either happen asynchronously, or
 * in a very short period of time
 *
 * To queue a new atomic operation please use either:
 * "newInsertRequest(String,ContentValues,DBCompletion)",
 * "newExecSQLRequest(String,DBCompletion)",
 * "newUpdateRequest(String,ContentValues,String,String[],DBCompletion)"
 *
 */
public class Batcher {

    /**
     * Request type codes that select the branch in the worker's switch. They are also reported
     * back as the executed operation, where an insert-or-update request reports INSERT or UPDATE
     * depending on which path ran.
     */
    public static final int BATCH_EXEC_SQL       = 0;
    public final static int BATCH_EXEC_INSERT    = 1;
    public final static int BATCH_EXEC_UPDATE    = 2;
    public final static int BATCH_EXEC_INSERT_OR_UPDATE = 3; // this perhaps can be optimized if we use 'exec sql' to insert or replace
    public final static int BATCH_EXEC_BULK_INSERT = 4;

    private final SQLiteDatabase db;

    /**
     * Unbounded FIFO shared between caller threads, which offer, and the worker, which takes;
     * offer never blocks or fails for capacity here.
     */
    private final LinkedBlockingQueue<BatchedRequest>	requestQueue;
    /**
     * A single thread so completions run one at a time in the order requests finished, and off the
     * worker thread, so a slow callback does not hold up later database work.
     */
    private final Executor callbackExecutor;
    private static final RVLog logger = new RVLog("Batcher");

    /**
     * Starts the worker immediately, so requests can be queued as soon as construction returns;
     * each instance owns its own worker thread and callback executor.
     */
    public Batcher(@NonNull SQLiteDatabase db)
    {
        this.db = db;
        this.requestQueue = new LinkedBlockingQueue<>();
        callbackExecutor = Executors.newSingleThreadExecutor();
        Thread t = new Thread(batcherRunnable);
        t.setName("DB operations thread");
        t.start();
    }

    /**
     * The completion later receives the new row id, or -1, since SQLiteDatabase.insert reports an
     * error by returning -1 rather than throwing.
     */
    public void newInsertRequest(String table, ContentValues values, DBCompletion onDBCompletion)
    {
        BatchedRequest r = new BatchedRequest(BATCH_EXEC_INSERT, table, null, null, values, onDBCompletion);
        requestQueue.offer(r);
    }

    /**
     * The SQL text travels in the table field, which the worker hands to execSQL; returnedId stays
     * -1 for this kind.
     */
    public void newExecSQLRequest(String sql, DBCompletion onDBCompletion)
    {
        BatchedRequest r = new BatchedRequest(BATCH_EXEC_SQL, sql, null, null, null, onDBCompletion);
        requestQueue.offer(r);
    }

    /**
     * The completion receives the number of affected rows in its row id argument.
     */
    public void newUpdateRequest(String table, ContentValues values, String whereClause, String[] whereArgs, DBCompletion onDBCompletion)
    {
        BatchedRequest r = new BatchedRequest(BATCH_EXEC_UPDATE, table, whereClause, whereArgs, values, onDBCompletion);
        requestQueue.offer(r);
    }

    /**
     * The worker first tries insertOrThrow and, on SQLException such as a constraint violation,
     * runs update with the where clause, so the clause should select the row the insert collided
     * with.
     */
    public void newInsertOrUpdateRequest(String table, ContentValues values, String whereClause, String[] whereArgs, DBCompletion onDBCompletion)
    {
        BatchedRequest r = new BatchedRequest(BATCH_EXEC_INSERT_OR_UPDATE, table, whereClause, whereArgs, values, onDBCompletion);
        requestQueue.offer(r);
    }

    /**
     * The completion receives, in its row id argument, how many rows were actually inserted, which
     * can be fewer than the list size.
     */
    public void newBulkInsertRequest(String table, List<ContentValues> valuesList, DBCompletion onDBCompletion) {
        BatchedRequest r = new BatchedRequest(
                BATCH_EXEC_BULK_INSERT,
                table,
                null,
                null,
                null,
                onDBCompletion,
                valuesList
        );
        requestQueue.offer(r);
    }


    /**
     * Builds multi-row INSERT OR ABORT statements over the union of all keys, splitting rows so
     * each statement binds at most 999 values, all in one transaction. Example: with 3 keys, 999 /
     * 3 = 333 rows per statement, so 1000 rows run as 333, 333, 333 and 1.
     */
    private long performBulkInsertV1(String table, List<ContentValues> valuesList) {
        if (valuesList == null || valuesList.isEmpty()) return 0;

        // Insertion order keeps the column list and the bind order identical; a row lacking some
        // key binds null for that column.
        AbstractCollection<String> allKeys = new LinkedHashSet<>();
        for (ContentValues values : valuesList) {
            allKeys.addAll(values.keySet());
        }

        if (allKeys.isEmpty()) {
            return 0;
        }

        // Convert the keys to a list to ensure consistent ordering
        List<String> keysList = new ArrayList<>(allKeys);
        int keysSize = keysList.size();

        long totalRows = 0;
        db.beginTransaction();
        try {
            // Maximum number of placeholders allowed by SQLite (up to 999)
            final int maxParams = 999;

            // Calculate the maximum number of rows per batch
            int maxRowsPerBatch = maxParams / keysSize;
            // With more than 999 keys the division gives 0, and clamping to 1 keeps the batching
            // loop advancing.
            if (maxRowsPerBatch < 1) {
                maxRowsPerBatch = 1;
            }

            // Single-statement path when every row fits; it builds the same SQL as one iteration
            // of the loop below.
            if (valuesList.size() <= maxRowsPerBatch) {
                // All data can fit in a single batch
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("INSERT OR ABORT INTO ").append(table).append(" (");

                // Append the column names
                for (int i = 0; i < keysSize; i++) {
                    if (i > 0) sqlBuilder.append(',');
                    sqlBuilder.append(keysList.get(i));
                }

                sqlBuilder.append(") VALUES ");

                int rowsInBatch = valuesList.size();
                int numBindArgs = rowsInBatch * keysSize;
                Object[] bindArgs = new Object[numBindArgs];

                int bindArgIndex = 0;

                for (int rowIndex = 0; rowIndex < rowsInBatch; rowIndex++) {
                    if (rowIndex > 0) sqlBuilder.append(',');

                    sqlBuilder.append('(');
                    ContentValues values = valuesList.get(rowIndex);

                    for (int keyIndex = 0; keyIndex < keysSize; keyIndex++) {
                        if (keyIndex > 0) sqlBuilder.append(',');

                        sqlBuilder.append('?');
                        // Bind values are laid out row by row, key by key, matching the
                        // placeholder order in the SQL.
                        bindArgs[bindArgIndex++] = values.get(keysList.get(keyIndex));
                    }

                    sqlBuilder.append(')');
                }

                String sql = sqlBuilder.toString();
                db.execSQL(sql, bindArgs);
                totalRows += rowsInBatch;

            } else {
                // Handle as multiple batches
                int startRow = 0;

                while (startRow < valuesList.size()) {
                    // The last batch takes only the remainder, e.g. 1000 - 999 = 1 row with 333
                    // rows per batch.
                    int rowsInBatch = Math.min(maxRowsPerBatch, valuesList.size() - startRow);

                    StringBuilder sqlBuilder = new StringBuilder();
                    sqlBuilder.append("INSERT OR ABORT INTO ").append(table).append(" (");

                    // Append the column names
                    for (int i = 0; i < keysSize; i++) {
                        if (i > 0) sqlBuilder.append(',');
                        sqlBuilder.append(keysList.get(i));
                    }

                    sqlBuilder.append(") VALUES ");

                    int numBindArgs = rowsInBatch * keysSize;
                    Object[] bindArgs = new Object[numBindArgs];

                    int bindArgIndex = 0;

                    for (int rowIndex = 0; rowIndex < rowsInBatch; rowIndex++) {
                        if (rowIndex > 0) sqlBuilder.append(',');

                        sqlBuilder.append('(');
                        ContentValues values = valuesList.get(startRow + rowIndex);

                        for (int keyIndex = 0; keyIndex < keysSize; keyIndex++) {
                            if (keyIndex > 0) sqlBuilder.append(',');

                            sqlBuilder.append('?');
                            bindArgs[bindArgIndex++] = values.get(keysList.get(keyIndex));
                        }

                        sqlBuilder.append(')');
                    }

                    String sql = sqlBuilder.toString();
                    db.execSQL(sql, bindArgs);
                    totalRows += rowsInBatch;

                    startRow += rowsInBatch;
                }
            }

            // Commits only when every statement succeeded; an abort in any batch rolls back all
            // earlier batches too.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            // Without a prior setTransactionSuccessful, ending the transaction rolls it back.
            db.endTransaction();
        }

        return totalRows;
    }

    /**
     * Inserts row by row inside one transaction with CONFLICT_IGNORE, counting only rows whose
     * insert did not return -1. Example: 5 rows of which 2 hit a unique constraint returns 3. Any
     * other exception propagates and rolls back the whole list.
     */
    private long performBulkInsert(String table, List<ContentValues> valuesList) {
        if (valuesList == null || valuesList.isEmpty()) return 0;

        long totalRows = 0;
        db.beginTransaction();
        try {
            for (ContentValues values : valuesList) {
                if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    totalRows++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
        }
        return totalRows;
    }

    /**
     * Request inputs are final; the two result fields are written by the worker before the request
     * is handed to the callback executor, and that hand-off makes the writes visible to the
     * callback thread.
     */
    private static class BatchedRequest {
        public final int rType;
        public final String table;
        public final String whereClause;
        public final String[] whereArgs;
        public final ContentValues values;
        public final List<ContentValues> valuesList;
        public final DBCompletion onDBCompletion;
        /**
         * Row id for inserts, affected-row count for updates, inserted-row count for bulk inserts;
         * stays -1 for raw SQL or when the operation threw.
         */
        public long returnedId;
        /**
         * Remains -1 until an operation completes.
         */
        public int executedOperation;


        public BatchedRequest(int rType, String table, String whereClause, String[] whereArgs, ContentValues values, DBCompletion onDBCompletion) {
            this.rType = rType;
            this.table = table;
            this.whereClause = whereClause;
            this.whereArgs = whereArgs;
            this.values = values;
            this.valuesList = null;
            this.onDBCompletion = onDBCompletion;
            returnedId = -1;
            executedOperation = -1;
        }

        // Constructor that includes valuesList, used for bulk inserts
        public BatchedRequest(int rType, String table, String whereClause, String[] whereArgs,
                              ContentValues values, DBCompletion onDBCompletion, List<ContentValues> valuesList) {
            this.rType = rType;
            this.table = table;
            this.whereClause = whereClause;
            this.whereArgs = whereArgs;
            this.values = values;
            this.valuesList = valuesList;
            this.onDBCompletion = onDBCompletion;
            returnedId = -1;
            executedOperation = -1;
        }


        @Override
        public String toString() {
            // The bulk valuesList is not included in this text.
            return "BatchedRequest ["
                    + "table=" + table
                    + ", whereClause=" + whereClause
                    + ", whereArgs=" + (whereArgs == null ? "null" : Utils.join(whereArgs,","))
                    + ", values=" + (values != null ? values.toString() : "null")
                    + ", onDBCompletion=" + onDBCompletion
                    + ", rType=" + rType
                    + ", returnedId=" + returnedId
                    + "]";
        }

    }

    /**
     * Callback pair for one request; run reports success, exception reports a failure with a stack
     * trace string.
     */
    public interface DBCompletion {
        /** used to communicate back to the caller with the success or failure*/
        void run(long iRowId, int iExecutedOperation);
        /**
         * May be called on the worker thread when the database call fails, or on the callback
         * thread when run itself throws.
         */
        void exception(long iRowId, String oException);
    }

    /**
     * Endless worker loop; every catch stays inside the loop, so one failing request never stops
     * processing of later ones.
     */
    private final Runnable batcherRunnable = new Runnable() {
        @Override
        public void run() {
            while(true)
            {
                try {
                    BatchedRequest r = null;
                    // Blocks until a request is available.
                    r = requestQueue.take();
                    if(r == null)
                        continue;

                    try {
                        // An unrecognised type matches no case, leaving executedOperation at -1,
                        // and the completion is still scheduled.
                        switch (r.rType) {
                            case BATCH_EXEC_SQL:
                                db.execSQL(r.table);
                                r.executedOperation = BATCH_EXEC_SQL;
                                break;
                            case BATCH_EXEC_INSERT:
                                r.returnedId = db.insert(r.table, null, r.values);
                                r.executedOperation = BATCH_EXEC_INSERT;
                                break;
                            case BATCH_EXEC_UPDATE:
                                r.returnedId = db.update(r.table, r.values, r.whereClause, r.whereArgs);
                                r.executedOperation = BATCH_EXEC_UPDATE;
                                break;
                            case BATCH_EXEC_INSERT_OR_UPDATE:
                                try {
                                    // If the fallback update also throws, that exception reaches
                                    // the outer handler and the completion's exception method.
                                    r.returnedId = db.insertOrThrow(r.table, null, r.values);
                                    r.executedOperation = BATCH_EXEC_INSERT;
                                } catch (SQLException e) {
                                    // the insert failed, so update the existing row instead
                                    r.returnedId = db.update(r.table, r.values, r.whereClause, r.whereArgs);
                                    r.executedOperation = BATCH_EXEC_UPDATE;
                                }
                                break;
                            case BATCH_EXEC_BULK_INSERT:
                                r.returnedId = performBulkInsert(r.table, r.valuesList);
                                r.executedOperation = BATCH_EXEC_BULK_INSERT;
                                break;
                        }
                        // now we read back the gathered information both rType and returnedId to end user and notify user
                        if(r.onDBCompletion != null)
                            callbackExecutor.execute(new CallbackRunnable(r));
                        // Skips the error path, which is reached only when a database call throws.
                        continue;
                    } catch (SQLiteDatabaseCorruptException e) {
                        // No completion is called for corruption; the message is broadcast and the
                        // loop moves on to the next request.
                        MessageBroker.postMessage("db_corrupt", null, true);
                    } catch (Exception e) {
                        // Called synchronously on the worker thread; if this handler throws, the
                        // outer catch absorbs it and the loop continues.
                        if(r!=null && r.onDBCompletion != null)
                            r.onDBCompletion.exception(r.returnedId, UtilsTrace.toStackTrace(e));
                    }

                } catch (Exception ignored) {

                } // exception caught from Queue take
            }

        }
    };

    /**
     * Wraps a finished request so its completion runs on the callback executor.
     */
    private static class CallbackRunnable implements Runnable {

        @NonNull
        private final BatchedRequest request;

        public CallbackRunnable(@NonNull BatchedRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            if (this.request.onDBCompletion !=null)
                try
                {
                    // If run throws, the same completion's exception method receives the trace,
                    // and anything that throws is dropped so the executor thread keeps serving
                    // later callbacks.
                    this.request.onDBCompletion.run(request.returnedId, request.executedOperation);
                } catch (Exception e)
            {
                try
                {
                    this.request.onDBCompletion.exception(request.returnedId, UtilsTrace.toStackTrace(e));
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Counts only requests not yet taken; the one currently executing is not included.
     */
    public int getNumQueuedRequests() {
        return requestQueue.size();
    }
    /**
     * Returns a constant 0 without inspecting the callback executor.
     */
    public int getNumQueuedCallbacks()
    {
        return 0;
    }


}
