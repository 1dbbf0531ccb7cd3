/*
 * Exposes the activity's openHelp as a no-argument callback holding the activity.
 */
package com.norvibex.lanvodex.phoneauth

internal class OpenHelpFunction(private val receiver: PhoneAuthActivity) : () -> Unit {
    override fun invoke() {
        receiver.openHelp()
    }
}
