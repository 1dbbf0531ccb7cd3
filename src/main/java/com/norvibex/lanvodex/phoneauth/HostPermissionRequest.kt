/*
 * Exposes the bridge's suspending requestPermission as a function value, passing the permission
 * string straight through.
 */
package com.norvibex.lanvodex.phoneauth

private class HostPermissionRequest(
  private val bridge: PhoneAuthHostBridge,
) : suspend (String) -> Boolean {
  override suspend fun invoke(permission: String): Boolean {
    return bridge.requestPermission(permission)
  }
}
