/*
 * Adds tracker extensions that send the refresh and button-tap events, with JSON properties that
 * leave out null values.
 */
@file:JvmName("PhoneAuthAnalyticsKt")

package com.norvibex.lanvodex.phoneauth

import org.json.JSONObject

// Builds event properties, skipping pairs whose value is null.
private fun props(vararg pairs: Pair<String, String?>): JSONObject {
  val json = JSONObject()
  for ((key, value) in pairs) {
    if (value != null) {
      json.put(key, value)
    }
  }
  return json
}

fun PhoneAuthAnalyticsTracker.trackRefresh(outcome: String) {
  track(PhoneAuthAnalytics.EVENT_REFRESH, props(PhoneAuthAnalytics.KEY_OUTCOME to outcome))
}

fun PhoneAuthAnalyticsTracker.trackButtonTapped() {
  // Passes an empty properties object rather than null, because track takes a non-null JSONObject.
  track(PhoneAuthAnalytics.EVENT_BUTTON_TAPPED_RAW, props())
}
