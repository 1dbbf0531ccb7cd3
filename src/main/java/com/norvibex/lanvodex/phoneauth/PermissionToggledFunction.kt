/*
 * Exposes permissionToggled as a one-argument callback, passing each PhoneAuthPermission straight
 * to the view model.
 */
package com.norvibex.lanvodex.phoneauth

internal class PermissionToggledFunction(private val receiver: PhoneAuthViewModel) : (PhoneAuthPermission) -> Unit {
    override fun invoke(value: PhoneAuthPermission) {
        receiver.permissionToggled(value)
    }
}
