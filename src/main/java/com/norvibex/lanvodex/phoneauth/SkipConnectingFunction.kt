/*
 * Exposes skipConnecting on the view model as a no-argument callback.
 */
package com.norvibex.lanvodex.phoneauth

internal class SkipConnectingFunction(private val receiver: PhoneAuthViewModel) : () -> Unit {
    override fun invoke() {
        receiver.skipConnecting()
    }
}
