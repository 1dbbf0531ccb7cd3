/*
 * Exposes updateCode as a callback, passing each String unchanged to the view model.
 */
package com.norvibex.lanvodex.phoneauth

internal class UpdateCodeFunction(private val receiver: PhoneAuthViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateCode(value)
    }
}
