/*
 * Forwards each phone-auth analytics event and its JSON properties unchanged to the application
 * instance's Mixpanel tracking method.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.System.LanvodexApplication
import org.json.JSONObject

internal class FirebasePhoneAuthAnalyticsTracker : PhoneAuthAnalyticsTracker {
    override fun track(
        event: String,
        properties: JSONObject,
    ) {
        LanvodexApplication.getInstance().trackMixPanelEvent(event, properties)
    }
}
