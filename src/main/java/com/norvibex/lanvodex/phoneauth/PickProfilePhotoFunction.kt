/*
 * Exposes the activity's pickProfilePhoto as a plain no-argument callback value.
 */
package com.norvibex.lanvodex.phoneauth

internal class PickProfilePhotoFunction(private val receiver: PhoneAuthActivity) : () -> Unit {
    override fun invoke() {
        receiver.pickProfilePhoto()
    }
}
