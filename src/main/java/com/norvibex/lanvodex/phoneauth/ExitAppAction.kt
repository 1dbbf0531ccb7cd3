/*
 * Wraps the activity's exitApp call as a no-argument function value.
 */
package com.norvibex.lanvodex.phoneauth

private class ExitAppAction(
  private val activity: PhoneAuthActivity,
) : () -> Unit {
  override fun invoke() {
    activity.exitApp()
  }
}
