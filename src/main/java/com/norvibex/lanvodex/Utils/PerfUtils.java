/*
 * Static entry points that take trace, migration, failure, job-count and configuration arguments,
 * but every method body is empty. Each call therefore returns at once, without reading its
 * arguments or changing any field.
 */
package com.norvibex.lanvodex.Utils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

public class PerfUtils
{
    /**
     * Private name and key strings; none of the shown methods reads them.
     */
    private static final String defaulTraceName = "V_PERF";
    private static final String migrationTraceName = "Migration_Analytics";
    private static final String reqFailureTraceName = "Req_Failure";

    private static final String mNumOfRunningOrCompletedJobsKey = "num_of_jobs";
    private static final String mNumOfPendingJobsKey = "num_of_pending_jobs";
    private static final String disableRsrcKey = "perf_disable";
    private static final String mTimeTakenToMigrateMsgTable = "time_to_migr_msg_table";
    private static final String mDBVersionTrackerMsgTable = "db_version_tracker";
    private static final String mDBColumnSenderNameExists = "db_msg_sender_name_column_tracker";
    private static final String mRequestFailure = "request_failure";
    private static final String mFailureCount = "failure_count";

    /**
     * Public key that other code can reference.
     */
    public static final String TimeTakenToExecutePerf = "time_taken_complete_job";
    private static final RVLog logger = new RVLog(PerfUtils.class.getSimpleName());
    
    /**
     * Although the body is empty, synchronized still takes the PerfUtils class lock, so concurrent
     * calls to any synchronized method here run one at a time.
     */
    public synchronized static void startTrace()
    {
    }

    public synchronized static void startRequestStatusTrace()
    {
    }

    /**
     * Not synchronized, unlike its neighbours, so it takes no class lock.
     */
    public static void stopTrace()
    {
    }

    public synchronized static void stopRequestStatusTrace()
    {
    }

    public synchronized static void addTimeTakenForMigration(long timeTaken)
    {
    }

    public synchronized static void logDBUpdateVersion(int oldVersion, int newVersion)
    {
    }

    public synchronized static void senderNameExists()
    {
    }

    public synchronized static void senderNameMissing()
    {
    }

    /**
     * WorkerThread is an annotation checked by lint that marks these methods for background
     * threads; it does not move the call itself.
     */
    @WorkerThread
    public synchronized static void addRequestFailure(String netErrorStr, int traceCode)
    {
    }

    @WorkerThread
    public synchronized static void logNetworkState(String networkConnectionInfo)
    {
    }
    
    @WorkerThread
    public synchronized static void addFailureCount(@NonNull  String requestName)
    {
    }

    @WorkerThread
    public synchronized static void addTimerAttribute(@NonNull String key)
    {
    }

    @WorkerThread
    public synchronized static void addNumOfJobCounter(int indexer, int pendingJobs)
    {
    }

    public synchronized static void initRemoteConfig()
    {
    }
}
