/*
 * Runs a messages-table migration test from an activity. onPreExecute shows an indeterminate
 * progress dialog, doInBackground seeds 10000 dummy messages and then runs the sender_name rebuild
 * off the UI thread, and onPostExecute swaps the progress dialog for a Successfull or Failed
 * alert. The activity is held weakly, and a result appears only while the progress dialog is set
 * and the activity is alive and not finishing.
 */
package com.norvibex.lanvodex.DB;

import android.app.Activity;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvibex.lanvodex.Utils.RVLog;

import java.lang.ref.WeakReference;

public class TestMessageTableMigrationAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final RVLog logger = new RVLog("TestMessageTableMigrationAsyncTask");
    private String mTitle = "Test Migration of Messages table";
    private String mDescriptionProgress = "In Progress";
    private String mSuccessResult = "Successfull";
    private String mFailedResult = "Failed";
    private MaterialDialog progressDialog = null;
    private WeakReference<Activity> mActivityRef;

    public TestMessageTableMigrationAsyncTask(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        boolean status = false;

        MigrationUtils migrationUtils = new MigrationUtils(RVDB.getInstance());
        try {
            migrationUtils.addDummyValuesToMessageTableBeforeMigration();
            migrationUtils.addSenderNameToMessageTable();
            // status becomes true once both calls return; addSenderNameToMessageTable swallows its
            // own exceptions, so only an exception from the seeding leads to Failed.
            status = true;
        } catch (Exception e) {
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Activity activity = mActivityRef.get();
        if (progressDialog != null) {
            // When the activity was collected or is finishing, the dialog reference is dropped
            // without dismissing it and no alert is built.
            if (activity == null || activity.isFinishing()) {
                progressDialog = null;
                return;
            }
            progressDialog.dismiss();
            progressDialog = null;
            MaterialDialog alert;
            if (result) {
                alert = new MaterialDialog.Builder(mActivityRef.get())
                        .title(mTitle)
                        .positiveText("OK")
                        .content(mSuccessResult)
                        .build();
            } else {
                alert = new MaterialDialog.Builder(mActivityRef.get())
                        .title(mTitle)
                        .positiveText("OK")
                        .content(mFailedResult)
                        .build();
            }

            alert.show();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new MaterialDialog.Builder(mActivityRef.get())
                .title(mTitle)
                .content(mDescriptionProgress)
                .progress(true, 0)
                .build();
        progressDialog.show();
    }
}
