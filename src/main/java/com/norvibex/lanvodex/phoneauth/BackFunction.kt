/*
 * Exposes the view model's back call as a no-argument callback value.
 */
package com.norvibex.lanvodex.phoneauth

internal class BackFunction(private val receiver: PhoneAuthViewModel) : () -> Unit {
    override fun invoke() {
        receiver.back()
    }
}
