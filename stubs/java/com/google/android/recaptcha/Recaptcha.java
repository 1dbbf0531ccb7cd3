// Stand-in for Google's reCAPTCHA Enterprise Recaptcha (not served). There is no reCAPTCHA service here, so the client task
// fails: no token is ever issued and no check is ever passed.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {
    private Recaptcha() {
    }

    public static Task<RecaptchaTasksClient> fetchTaskClient(Application application, String siteKey) {
        return Tasks.forException(new IllegalStateException("reCAPTCHA service is not available (site key " + siteKey + ")"));
    }
}
