/*
 * Forwards the number to the preferences, which trim it before storing; call it off the main
 * thread.
 */
package com.norvibex.lanvodex.phoneauth.debug

internal fun saveTestNumber(
    prefs: PhoneAuthDebugPrefs,
    value: String,
) = prefs.setTestNumber(value)
