/*
 * Gives the flow permission checks and requests, app settings, the contacts-granted hook and
 * profile-picture upload; only request() and the upload suspend.
 */
package com.norvibex.lanvodex.phoneauth

interface PhoneAuthOnboardingGateway {
    fun decision(permission: PhoneAuthPermission): PermissionDecision
    suspend fun request(permission: PhoneAuthPermission): PermissionDecision
    fun openAppSettings()
    fun supportedPermissions(): List<PhoneAuthPermission>

    fun onContactsGranted()

    suspend fun uploadProfilePicture(pictureBase64: String)
}
