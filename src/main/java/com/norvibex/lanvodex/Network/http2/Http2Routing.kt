package com.norvibex.lanvodex.Network.http2

/**
 * Decides whether an API call takes the HTTP/2 (h2) transport.
 * Pure logic with an injected endpoint matcher so it owns no dependencies and is trivially testable.
 *
 * Policy: the join endpoint decides the transport for the session. Every other API uses h2 when
 * the session flag is set or when its own flag asks for it; only join re-decides the session flag.
 *
 * Owned state: sessionActive (set by a join, read by every other API).
 */
class Http2Routing(private val isJoinLanvodex: (endpoint: String?) -> Boolean) {

    /**
     * Volatile so a flag set by a join on one thread is seen by calls on other threads.
     */
    @Volatile
    var sessionActive: Boolean = false
        private set

    /**
     * Resolves whether this call should use the h2 transport. A join call adopts the flag from its own
     * response; every other call uses h2 if the flag is set or the session flag is set.
     *
     * @param useFlaggedTransport the server's h2 flag for a join response; for other APIs it selects h2 on its own
     */
    fun shouldRoute(endpoint: String?, useFlaggedTransport: Boolean): Boolean {
        // Every join overwrites the flag, so a join without the server flag turns h2 off for later
        // calls.
        return if (isJoinLanvodex(endpoint)) { // join decides: adopt the server's flag for this session
            sessionActive = useFlaggedTransport
            useFlaggedTransport
        } else {
            // A null endpoint never takes h2, even while the session flag is set.
            endpoint != null && (useFlaggedTransport || sessionActive) // others follow the current session
        }
    }

    /** Clears the session flag.*/
    fun reset() {sessionActive = false}
}
