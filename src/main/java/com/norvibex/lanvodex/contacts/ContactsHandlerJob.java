package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.norvibex.lanvodex.Analytics.WorkerStopMetrics;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Notification.BackgroundNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background worker that uploads the user's phone book contacts to Lanvodex's backend, running with
 * foreground info so it is shown as a foreground job.
 */

public class ContactsHandlerJob extends Worker {
    public static final String TAG = "contacts_handler_request_job_tag";

    final static String BUNDLE_KEY_TAG = "job_tag";
    final static String BUNDLE_KEY_JOB_TYPE = "job_type";

    final static String FORCE = "force";
    final static String PERIODIC = "periodic";

    /**
     * The check runs before each add and counter starts at 0, so up to 10001 rows are added before
     * the loop stops.
     */
    private final int MAXIMUM_ALLOWED_CONTACTS = 10000;
    private static RVLog logger = new RVLog("ContactsHandlerJob");

    public ContactsHandlerJob(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Shows the job's notification before any contact reading starts.
        setForegroundAsync(getForegroundInfo(getApplicationContext()));
        boolean success =false;
        // A missing or unknown job type never sets success, so it ends as retry and uses the
        // backoff.
        Result result = Result.retry();

        try {

            String jobType = getInputData().getString(BUNDLE_KEY_JOB_TYPE);
            if (jobType != null) {
                switch (jobType) {
                    case PERIODIC:
                        success = uploadAddressBook();
                        break;

                    case FORCE:
                        success = forceUploadAddressBook();
                        break;

                    default:
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            // Only an exception escaping the upload methods gives failure, which stops any retry.
            result = Result.failure();
        }

        // A successful upload wins over whatever result was set above.
        return success ? Result.success() : result;
    }


    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        final SettableFuture<ForegroundInfo> future = SettableFuture.create();
        future.set(getForegroundInfo(getApplicationContext()));
        return future;
    }

    private ForegroundInfo getForegroundInfo(Context context) {
        // Android Q and later also get foreground service type 1; both branches use notification
        // id 10.
        if (BuildConfigUtil.Companion.isQOrGreater())
            return new ForegroundInfo(10, BackgroundNotificationManager.getInstance().getNotificationBuilderForBackgroundJobs(context, "other_notif_channel_updated_importance").build(), 1);
        else
            return new ForegroundInfo(10, BackgroundNotificationManager.getInstance().getNotificationBuilderForBackgroundJobs(context, "other_notif_channel_updated_importance").build());
    }

    /**
     * Reports success when uploads are turned off, so the worker is not retried.
     */
    private boolean forceUploadAddressBook() {
        //dont upload, send a fake success.
        if (!Utils.shouldUploadContacts())
            return true;
        return uploadAddressBook();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        WorkerStopMetrics.report(this, "ContactsHandlerJob");
    }

    private boolean uploadAddressBook() {
        boolean result = false;
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        try {

            //set lastABUpload date to now minus six days when the address book can't be uploaded.
            long now = Utils.getNowMillis()
                    - 518400000L;// 6 days

            Cursor cursor = null;
            try {
                cursor = Utils.getPhoneContactsCursor();
            } catch (SecurityException ignore) {
                // On a SecurityException, let onward flow treat this as a null cursor.
            }
            if (cursor == null) {
                //the address book could not be read
                prefs.writeLong("last_ab_upload", now);
                LanvodexApplication.getInstance().trackMixPanelEvent("/address_book_failure_null_cursor", null);
            } else {
                if (cursor.moveToFirst()) {

                    JSONArray jsonArray = new JSONArray();
                    int counter = 0;
                    try {
                        do {
                            //upper limit of contacts check

                            if (counter > MAXIMUM_ALLOWED_CONTACTS) {
                                ErrorReporter.report(new Exception("More than maximum allowed contacts"));
                                Utils.trackAddressBookLimit(cursor.getCount(), -1, -1);
                                break;
                            }
                            try {
                                // The counter still advances for a skipped row, so bad rows count
                                // toward the limit.
                                Utils.addContactRowToArray(jsonArray, cursor);
                            } catch (JSONException ignore) {
                                // just skip this contact's entry
                            }
                            // Move to next row
                            cursor.moveToNext();

                            counter++;
                        } while (!cursor.isAfterLast());
                    } catch (Exception e) {
                        // Rows gathered before the error stay in jsonArray and are still uploaded
                        // below.
                        ErrorReporter.report(e);
                        LanvodexApplication.getInstance().trackMixPanelEvent("/address_book_failure_db", null);
                    } finally {
                        cursor.close();
                    }
                    // Nothing usable was read: the backdated time is stored and success returned,
                    // so no retry follows.
                    if (jsonArray.length() == 0) {
                        prefs.writeLong("last_ab_upload", now);
                        LanvodexApplication.getInstance().trackMixPanelEvent("/address_book_failure_no_contacts", null);
                        result = true;
                    } else {
                        AddressBookUploadDelegate delegate = new AddressBookUploadDelegate();
                        SessionManagerRequest request = new SessionManagerRequest();
                        request.setEndpoint("4/cs/update_addressbook");
                        request.setPostBody(jsonArray.toString());
                        request.setDelegate(delegate);
                        request.setEphemeral(false);
                        request.setMeAsSyncRequest(true);
                        SessionManager.addSessionedQueryArgsToRequest(request);
                        // When this returns true nothing is dispatched here and result stays
                        // false, so the worker retries.
                        if (!SessionManager.getInstance().shouldEnqueueRequest(request)) {
                            RVNetClient.getInstance().dispatchNetworkRequest(request);
                            // The status is read right after dispatchNetworkRequest returns; 1008
                            // leaves result false, giving a retry.
                            if (request.getStatus() != 1008) {
                                // Request was dispatched without status 1008; treat as success.
                                result = true;
                            }
                        }
                    }
                } else {
                    // A cursor with no rows counts as success and writes no timestamp.
                    result = true;
                }
            }
        } catch (Exception e) {
            // Exceptions are handled here, so doWork sees false and retries instead of failing.
            UtilsTrace.toStackTrace(e);
            LanvodexApplication.getInstance().trackMixPanelEvent("/address_book_failure", null);
        }

        return result;
    }


    private static class AddressBookUploadDelegate extends SimpleRVNetClientDelegate {
        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, final int statusCode, String body) {
            try {
                // The post body is parsed again to decide whether to stamp the real upload time.
                JSONArray array = new JSONArray(request.getPostBody());
                if (array.length() != 0)
                    LanvodexApplication.getInstance().getPreferences().writeLong("last_ab_upload", Utils.getNowMillis());
            } catch (JSONException e) {
                ErrorReporter.report(e);
            } finally {
                // The success event is tracked even when parsing the body fails.
                LanvodexApplication.getInstance().trackMixPanelEvent("/address_book_success", null);
            }

            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String message, int errorCode) {
            // A failed request is marked cancelled.
            request.setCancelled(true);
        }
    }


}
