/*
 * Passes the checkbox state to the preferences unchanged; as with setApplySession, call it off the
 * main thread.
 */
package com.norvibex.lanvodex.phoneauth.debug

internal fun saveApplySession(
    prefs: PhoneAuthDebugPrefs,
    checked: Boolean,
) = prefs.setApplySession(checked)
