package com.norvibex.lanvodex.phoneauth

/**
 * One-off side effects emitted by the phone-auth flow.
 */
sealed class PhoneAuthEffect {
    /**
     * Launch the chat list.
     *
     * `didOnboard` tells whether the user went through onboarding at signup.
     */
    data class LaunchChatList(
        val newUserCreated: Boolean,
        val runPostLogin: Boolean = true,
        val didOnboard: Boolean = false,
    ) : PhoneAuthEffect()

    /** Run the post-login steps. */
    data class RunPostLogin(val newUserCreated: Boolean) : PhoneAuthEffect()

    /** Close the auth flow. */
    object Finish : PhoneAuthEffect()

    /** Open the forgot-password flow for [identifier]. */
    data class OpenForgotPassword(val identifier: String?) : PhoneAuthEffect()

    /** Show the [session] obtained by a dry run. */
    data class ShowDryRunResult(val session: SessionPayload) :
        PhoneAuthEffect()
}
