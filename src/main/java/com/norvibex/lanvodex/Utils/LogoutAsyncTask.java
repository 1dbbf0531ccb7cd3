/*
 * Logs the user out off the main thread and then sends the app back to the splash screen. The
 * constructor keeps the application context and, if the activity is at least CREATED, a weak
 * reference to it. onPreExecute shows a progress dialog that cannot be cancelled; doInBackground
 * clears credentials, stops the session with a bounded wait, disconnects the network client and
 * runs the application's logout. onPostExecute dismisses the dialog, finishes the activity and
 * starts Splash in a fresh task.
 */
package com.norvibex.lanvodex.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.CircularProgressDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LogoutAsyncTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The application context outlives the activity, so it can still start Splash in onPostExecute
     * after the activity has gone.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context appContext;
    private CircularProgressDialog progressDialogFragment;
    /**
     * Stays null when the activity was not yet CREATED at construction; each use checks both that
     * and whether the referent has been collected.
     */
    private WeakReference<AppCompatActivity> appCompatActivityWeakReference = null;

    private final RVLog logger = new RVLog("LogoutAsyncTask");
    private final static long LOGOUT_TIMEOUT_MS = 30000; // 30 seconds

    @UiThread
    public LogoutAsyncTask(@NonNull AppCompatActivity appCompatActivity) {
        this.appContext = appCompatActivity.getApplicationContext();
        Lifecycle.State currentState = appCompatActivity.getLifecycle().getCurrentState();
        if (currentState.isAtLeast(Lifecycle.State.CREATED)) {
            this.appCompatActivityWeakReference = new WeakReference<>(appCompatActivity);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean logoutSuccess = false;

        try {
            // Network operations first
            performCriticalLogout();
            // Set only after performCriticalLogout returns, so a throw from it gives false;
            // performBackgroundCleanup catches its own exceptions and cannot change the result.
            logoutSuccess = true;

            // Non-critical cleanup
            performBackgroundCleanup();

        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        return logoutSuccess;
    }

    private void performCriticalLogout() {
        // 1. Clear login credentials first
        SessionManager.getInstance().clearLoginCredentials();

        // 2. Stop session on a separate thread
        try {
            // Atomic holders let the lambda report back, since captured locals must be
            // effectively final, and make its updates visible to the waiting thread.
            AtomicBoolean sessionStopped = new AtomicBoolean(false);
            AtomicReference<Exception> sessionError = new AtomicReference<>(null);

            Thread sessionThread = new Thread(() -> {
                try {
                    SessionManager.getInstance().stopSession(false);
                    sessionStopped.set(true);
                } catch (Exception e) {
                    sessionError.set(e);
                }
            });

            sessionThread.start();

            // Wait until the session stops, fails or the timeout passes
            long sessionTimeout = 3000; // 3 seconds max
            long sessionStartTime = System.currentTimeMillis();

            // Polls every 100 ms until the session stops, an error is recorded or 3000 ms pass; a
            // hung stopSession therefore delays logout by about 3 s, and the code goes on while
            // that thread may still be running.
            while (!sessionStopped.get() && sessionError.get() == null && (System.currentTimeMillis() - sessionStartTime) < sessionTimeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        } catch (Exception e) {
            // Ignore - proceed with disconnect anyway
        }

        // 3. Explicit network disconnect from RVNetClient
        RVNetClient.getInstance().disconnectFromLanvodex("LOGOUT_CRITICAL");

        // 4. Brief pause after disconnecting
        try {
            // If the interrupt flag was restored during the wait above, this sleep throws at once
            // and the pause is skipped.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void performBackgroundCleanup() {
        try {
            LanvodexApplication.getInstance().logout();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (null != this.appCompatActivityWeakReference) {
            AppCompatActivity appCompatActivity = this.appCompatActivityWeakReference.get();
            // The dialog is shown only to a STARTED activity, since committing the dialog fragment
            // after state has been saved can throw IllegalStateException.
            if (null != appCompatActivity && appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                this.progressDialogFragment = CircularProgressDialog.getDialogWithText(R.string.logging_out);
                this.progressDialogFragment.setCancelable(false);
                this.progressDialogFragment.show(appCompatActivity.getSupportFragmentManager(), "CircularProgressDialog");
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Dismiss dialog before finishing activity to avoid window leaks
        dismissProgressDialog();

        if (null != this.appCompatActivityWeakReference) {
            AppCompatActivity appCompatActivity = this.appCompatActivityWeakReference.get();
            // The result is not checked: the activity is finished and Splash started whether or
            // not logout succeeded.
            if (null != appCompatActivity && appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                try {
                    appCompatActivity.finish();
                } catch (Exception e) {
                    // Ignore - activity might already be finishing
                }
            }
        }

        // Restart at the splash screen with the last used email
        try {
            String lastEmail = LanvodexApplication.getInstance().getPreferences()
                .read("user_email", Preferences.DEFAULT_USER_EMAIL);

            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK,
            // and CLEAR_TASK removes the old activities from that task so Back cannot return to
            // them.
            Intent intent = new Intent(appContext, Splash.class)
                .putExtra("skipSplash", true)
                .putExtra("email", lastEmail)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        appContext.startActivity(intent);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute is not called after cancellation, so the dialog is removed here instead.
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        // Safely dismiss progress dialog to prevent window leaks
        if (null != this.progressDialogFragment) {
            try {
                if (null != this.appCompatActivityWeakReference) {
                    AppCompatActivity appCompatActivity = this.appCompatActivityWeakReference.get();
                    if (null != appCompatActivity && appCompatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        // dismissAllowingStateLoss does not throw after state has been saved, as
                        // plain dismiss would; the finally block clears the field even when the
                        // activity is gone, so a second call does nothing.
                        this.progressDialogFragment.dismissAllowingStateLoss();
                    }
                }
            } catch (Exception e) {
                // Ignore - window might already be gone
            } finally {
                this.progressDialogFragment = null;
            }
        }
    }
}
