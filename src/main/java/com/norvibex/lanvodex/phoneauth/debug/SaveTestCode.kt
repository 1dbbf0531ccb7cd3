/*
 * Forwards the code to the preferences, which trim it before storing; call it off the main thread.
 */
package com.norvibex.lanvodex.phoneauth.debug

internal fun saveTestCode(
    prefs: PhoneAuthDebugPrefs,
    value: String,
) = prefs.setTestCode(value)
