/*
 * Runs reCAPTCHA for the signup flow. A single shared instance fetches a tasks client once and
 * keeps it in a static field, which stays null until that asynchronous fetch succeeds.
 * executeSignupAction runs the signup action and passes a non-empty token to the caller's success
 * callback, or runs the failure callback. Errors are sent to ErrorReporter, and failed fetches or
 * executions are also recorded as analytics events.
 */
package com.norvibex.lanvodex.Utils;

import android.app.Application;
import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.EventTrackerInterface;
import com.norvibex.lanvodex.System.LanvodexApplication;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RecaptchaClient {
    private static final RVLog logger = new RVLog(RecaptchaClient.class.getSimpleName());
    private static RecaptchaClient instance;
    private static RecaptchaTasksClient recaptchaTasksClient;

    @UiThread
    public static RecaptchaClient getInstance() {
        if (instance == null) {
            instance = new RecaptchaClient();
        }
        return instance;
    }

    /**
     * Returns at once; the client becomes available only when the listener fires. Until then
     * executeSignupAction returns early without calling either callback.
     */
    public void initializeRecaptchaClient(Application application) {
        final String siteKey = "YOUR_RECAPTCHA_SITE_KEY";
        Recaptcha.fetchTaskClient(application, siteKey).addOnSuccessListener(client -> {
            recaptchaTasksClient = client;
        }).addOnFailureListener(e -> {
            logError("RecaptchaTasksClient initialization failed");
            ErrorReporter.report(e);
            setFirebaseEventForRecaptchaFailure("/recaptcha_api_failed", e.getMessage());
        });
    }

    /**
     * Returns without calling either callback when the activity is gone, the client is not ready
     * or onSuccess is null. Listeners tied to the activity are removed when it stops, so a result
     * that arrives after that is not delivered. On cancellation only an error is reported.
     */
    public void executeSignupAction(View view, WeakReference<AppCompatActivity> activityWeakReference, StringConsumer onSuccess, Runnable onFailure) {
        // execute signup action
        AppCompatActivity activity = activityWeakReference.get();
        if (activity == null) {
            logError("Activity is null");
            return;
        }

        if (recaptchaTasksClient == null) {
            logError("RecaptchaTasksClient is null");
            return;
        }

        if (onSuccess == null) {
            logError("onSuccess is null");
            return;
        }

        recaptchaTasksClient.executeTask(RecaptchaAction.SIGNUP)
                .addOnCanceledListener(() -> logError("RecaptchaTasksClient executeTask canceled"))
                .addOnSuccessListener(activity, token -> handleToken(token, onSuccess, onFailure))
                .addOnFailureListener(activity, e -> {
            logError("RecaptchaTasksClient executeTask failed");
            ErrorReporter.report(e);
            onFailure.run();
            setFirebaseEventForRecaptchaFailure("/recaptcha_execution_failed", e.getMessage());
        });
    }

    private void handleToken(String token, StringConsumer onSuccess, Runnable onFailure) {
        // An empty token is handled like a failed execution: the failure callback runs and the
        // same event name is recorded.
        if (token == null || token.isEmpty()) {
            ErrorReporter.report(new Exception("RecaptchaTasksClient executeTask onSuccess: token is null or empty"));
            onFailure.run();
            setFirebaseEventForRecaptchaFailure("/recaptcha_execution_failed", "RecaptchaTasksClient executeTask onSuccess: token is null or empty");
            return;
        }
        onSuccess.accept(token);
    }

    private void logError(String message) {
        // Wraps the message in an Exception and passes it to ErrorReporter.
        ErrorReporter.report(new Exception(message));
    }

    public interface StringConsumer {
        void accept(String value);
    }

    private void setFirebaseEventForRecaptchaFailure(String eventName, String failureReason) {
        // The analytics interface is taken from the application object.
        EventTrackerInterface eventTrackerInterface = LanvodexApplication.getInstance();
        try {
            // With org.json, putting a null value removes the key, so a failure with no message is
            // recorded without a reason. Exceptions from building the metadata or from the tracker
            // are reported, not thrown.
            JSONObject eventMetadata = new JSONObject().put("recaptcha_failure_reason", failureReason);
            eventTrackerInterface.trackMixPanelEvent(eventName, eventMetadata);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }
}
