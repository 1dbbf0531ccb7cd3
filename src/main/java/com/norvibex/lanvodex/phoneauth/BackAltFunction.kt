/*
 * Wraps the view model's back call as a plain no-argument callback.
 */
package com.norvibex.lanvodex.phoneauth

internal class BackAltFunction(private val receiver: PhoneAuthViewModel) : () -> Unit {
    override fun invoke() {
        receiver.back()
    }
}
