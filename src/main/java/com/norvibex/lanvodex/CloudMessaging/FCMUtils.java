/*
 * Fetches the Firebase Cloud Messaging registration token and reports the result to the caller's
 * listener at most once. Three paths can finish the call: the token task completing, a timeout
 * task on the main looper firing after TOKEN_TIMEOUT_MS, or a throw while starting the fetch. All
 * three share one AtomicBoolean, and the first path to flip it is the only one that reaches the
 * listener.
 */
package com.norvibex.lanvodex.CloudMessaging;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.WorkerThread;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FCMUtils
{
    private static final RVLog logger = new RVLog("FCMUtils");
    private static final long TOKEN_TIMEOUT_MS = 10_000; // 10 seconds

    @WorkerThread
    public static void getCurrentFCMToken(OnCompleteListener<String> listener)
    {
        AtomicBoolean completed = new AtomicBoolean(false);
        Handler       handler   = new Handler(Looper.getMainLooper());

        // Delivers the timeout as a failed Task, so the listener handles it the same way as any
        // other failure.
        Runnable timeoutTask = () -> {
            if (completed.compareAndSet(false, true))
            {
                listener.onComplete(Tasks.forException(new TimeoutException("FCM token fetch timed out")));
            }
        };

        handler.postDelayed(timeoutTask, TOKEN_TIMEOUT_MS);

        try
        {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            if (!firebaseMessaging.deliveryMetricsExportToBigQueryEnabled())
            {
                firebaseMessaging.setDeliveryMetricsExportToBigQuery(true);
            }

            firebaseMessaging.getToken()
                             .addOnCompleteListener(task -> {
                                 // Cancels the pending timeout first; if the timeout already
                                 // fired, the flag check drops this late result.
                                 handler.removeCallbacks(timeoutTask);
                                 if (completed.compareAndSet(false, true))
                                 {
                                     listener.onComplete(task);
                                 }
                             });
        }
        catch (Throwable e)
        {
            handler.removeCallbacks(timeoutTask);
            if (completed.compareAndSet(false, true))
            {
                // Throwables that are not Exceptions, such as an Error, are wrapped because
                // Tasks.forException only accepts an Exception.
                Exception ex = (e instanceof Exception) ? (Exception) e : new RuntimeException(e);
                listener.onComplete(Tasks.forException(ex));
            }
        }
    }

}
