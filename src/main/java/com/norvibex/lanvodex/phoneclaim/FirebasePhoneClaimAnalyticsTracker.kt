/*
 * Passes each phone-claim event name and its JSON properties straight to the application
 * singleton's trackMixPanelEvent, so callers depend only on the tracker interface.
 */
package com.norvibex.lanvodex.phoneclaim

import com.norvibex.lanvodex.System.LanvodexApplication
import org.json.JSONObject

/**
 * Production [PhoneClaimAnalyticsTracker]. Forwards phone-claim events through
 * [LanvodexApplication.trackMixPanelEvent].
 */
class FirebasePhoneClaimAnalyticsTracker : PhoneClaimAnalyticsTracker {
    override fun track(event: String, properties: JSONObject) {
        // Gets the application instance on every call instead of holding a reference.
        LanvodexApplication.getInstance().trackMixPanelEvent(event, properties)
    }
}
