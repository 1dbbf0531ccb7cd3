package com.norvibex.lanvodex.phoneauth

import androidx.lifecycle.ViewModel

/**
 * Holds the reCAPTCHA provider for the lifetime of this ViewModel.
 */
class PhoneAuthCaptchaHolder : ViewModel() {
    /**
     * The provider is created once per holder instance, so it lasts as long as this ViewModel is
     * retained.
     */
    val provider: RecaptchaCaptchaTokenProvider = RecaptchaCaptchaTokenProvider(null)
}
