/*
 * Exposes updateLast as a callback, passing each String unchanged to the view model.
 */
package com.norvibex.lanvodex.phoneauth

internal class UpdateLastFunction(private val receiver: PhoneAuthViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateLast(value)
    }
}
