/*
 * Callback for onboarding completion, plus a getter that returns a nullable string.
 */
package com.norvibex.lanvodex.login

interface OnBoardingListener {
    fun onCompletion()
    fun getMixpanelFromProp(): String?
}
