package com.norvibex.lanvodex.Analytics

import android.os.Bundle

import org.json.JSONException
import org.json.JSONObject

/**
 * Converts Mixpanel event names and payloads into Firebase Analytics form.
 */
object LanvodexFirebaseManager {

    /**
     * Convert a flat [JSONObject] into a Firebase [Bundle]; every value is stored as a String.
     */
    fun jsonToBundle(json: JSONObject?): Bundle {
        val bundle = Bundle()
        if (json != null) {
            // A JSONException ends the loop. Keys copied before it stay in the bundle and the rest
            // are dropped.
            try {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Non-string values such as numbers and booleans are coerced to text.
                    val value = json.getString(key)
                    // Keys get the event-name rewrite. If two keys rewrite to the same name, the
                    // later one overwrites.
                    bundle.putString(mixPanelNameToFirebase(key), value)
                }
            } catch (_: JSONException) {
                // ignore malformed payload
            }
        }
        return bundle
    }

    /**
     * Strip leading '/' and '$' characters from a Mixpanel event name, then replace any
     * remaining '/' with '__' so the result is a legal Firebase event identifier.
     */
    fun mixPanelNameToFirebase(name: String): String {
        // Example: "$app/open" becomes "app__open". A name made only of '/' and '$' becomes "".
        var start = 0
        val length = name.length
        // Skip leading '/' and '$' characters
        while (start < length && (name[start] == '/' || name[start] == '$')) {
            start++
        }
        val trimmed = name.substring(start)
        // Replace remaining '/' with double underscore
        return trimmed.replace("/", "__")
    }
}
