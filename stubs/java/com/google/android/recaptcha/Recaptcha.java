// Stand-in for Google's reCAPTCHA Enterprise Recaptcha (not served). There is no reCAPTCHA service here: the client
// it hands out issues an opaque one-off token per action, which only the backend (here its stand-in) could judge.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {
    private Recaptcha() {
    }

    public static Task<RecaptchaTasksClient> fetchTaskClient(Application application, String siteKey) {
        return Tasks.forResult(action -> Tasks.forResult(action + ":" + java.util.UUID.randomUUID()));
    }
}
