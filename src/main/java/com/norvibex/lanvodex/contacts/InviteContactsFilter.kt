/*
 * Narrows invite rows to those with at least one search key that contains the query, ignoring
 * case. An empty query returns the input list itself.
 */
package com.norvibex.lanvodex.contacts

/** Case-insensitive substring filter over each row's search keys. */
object InviteContactsFilter {
    fun filter(rows: List<InviteContactRow>, query: String): List<InviteContactRow> {
        if (query.isEmpty()) return rows
        val out = ArrayList<InviteContactRow>()
        for (r in rows) {
            if (r.searchKeys.isEmpty()) continue
            for (key in r.searchKeys) {
                if (key.contains(query, ignoreCase = true)) {
                    out.add(r)
                    // Stops at the first matching key, so each row is added at most once.
                    break
                }
            }
        }
        return out
    }
}
