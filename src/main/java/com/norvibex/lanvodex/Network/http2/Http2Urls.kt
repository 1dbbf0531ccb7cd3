package com.norvibex.lanvodex.Network.http2

object Http2Urls {
    private val DUP_SLASH = Regex("/{2,}")

    /** Strips path double-slashes while preserving the scheme's "://" and the query string. */
    fun normalize(url: String): String {
        val schemeEnd = url.indexOf("://")
        // A URL without "://" is returned unchanged.
        if (schemeEnd < 0) return url
        val searchFrom = schemeEnd + 3
        val queryIdx = url.indexOf('?', searchFrom)
        val pathEnd = if (queryIdx < 0) url.length else queryIdx
        val origin = url.substring(0, searchFrom)
        val path = url.substring(searchFrom, pathEnd).replace(DUP_SLASH, "/")
        val query = if (queryIdx < 0) "" else url.substring(queryIdx)
        return origin + path + query
    }
}
