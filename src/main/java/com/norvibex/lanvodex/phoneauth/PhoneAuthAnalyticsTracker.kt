/*
 * Sink that receives each raw analytics event name together with its JSON properties.
 */
package com.norvibex.lanvodex.phoneauth

import org.json.JSONObject

interface PhoneAuthAnalyticsTracker {
  fun track(rawEventName: String, properties: JSONObject)
}
