// Stand-in for Google's reCAPTCHA Enterprise RecaptchaTasksClient (not served).
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;

public interface RecaptchaTasksClient {
    /** A task with the reCAPTCHA token for the action. */
    Task<String> executeTask(RecaptchaAction action);
}
