package com.norvibex.lanvodex.phoneauth

/**
 * Lets the UI continue to Lanvodex; forwards the call to the view model with no arguments.
 */
internal class ContinueToLanvodexFunction(private val receiver: PhoneAuthViewModel) : () -> Unit {
    override fun invoke() {
        receiver.continueToLanvodex()
    }
}
