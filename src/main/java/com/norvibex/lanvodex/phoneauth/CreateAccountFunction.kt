/*
 * Exposes createAccount on the view model as a no-argument callback.
 */
package com.norvibex.lanvodex.phoneauth

internal class CreateAccountFunction(private val receiver: PhoneAuthViewModel) : () -> Unit {
    override fun invoke() {
        receiver.createAccount()
    }
}
