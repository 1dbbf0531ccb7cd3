/*
 * Exposes the activity's openOtherSignInOptions as a plain no-argument callback value.
 */
package com.norvibex.lanvodex.phoneauth

internal class OpenOtherSignInOptionsFunction(private val receiver: PhoneAuthActivity) : () -> Unit {
    override fun invoke() {
        receiver.openOtherSignInOptions()
    }
}
