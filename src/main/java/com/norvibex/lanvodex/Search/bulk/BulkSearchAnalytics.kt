/*
 * Records search-page analytics events, each sent with optional JSON parameters through the
 * application's Mixpanel tracking call. Search duration depends on call order: searchBegun stores
 * a start time in the shared field, and searchFinished reads it and then clears it.
 */
package com.norvibex.lanvodex.Search.bulk

import com.norvibex.lanvodex.System.LanvodexApplication
import java.net.HttpURLConnection
import org.json.JSONObject

internal object BulkSearchAnalytics {

    private var searchRequestStartTime: Long = 0L

    fun pageLoad() {
        logEvent("/search/pageload")
    }

    fun buttonPress(from: String) {
        val params = JSONObject().apply {
            put("from", from)
        }
        logEvent("/search/buttonpress", params)
    }

    fun searchBegun() {
        searchRequestStartTime = System.currentTimeMillis()
        logEvent("/search/begun")
    }

    fun searchFinished(statusCode: Int, error: String?) {
        val params = JSONObject().apply {
            put("success", if (statusCode == HttpURLConnection.HTTP_OK) "YES" else "NO")
            put("error", error ?: "")
            // Milliseconds become seconds, so a start at 1000 ms and a finish at 3500 ms report
            // 2.5.
            put("time_elapsed", (System.currentTimeMillis() - searchRequestStartTime) / 1000.0)
        }
        logEvent("/search/finished", params)
        // Cleared after each report; the next searchBegun sets it again.
        searchRequestStartTime = 0L
    }

    private fun logEvent(eventName: String, params: JSONObject? = null) {
        LanvodexApplication.getInstance().trackMixPanelEvent(eventName, params)
    }
}
