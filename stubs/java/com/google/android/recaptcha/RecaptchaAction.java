// Stand-in for Google's reCAPTCHA Enterprise RecaptchaAction (not served): only SIGNUP.
package com.google.android.recaptcha;

public final class RecaptchaAction {
    public static final RecaptchaAction SIGNUP = new RecaptchaAction("signup");

    private final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    @Override public String toString() {
        return action;
    }
}
