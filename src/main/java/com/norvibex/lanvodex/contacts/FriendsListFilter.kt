package com.norvibex.lanvodex.contacts

import java.util.Locale

/**
 * Filter logic for the Friends list:
 *   • Base and search rows are joined and de-duped by userId.
 *   • With an empty query, the tab narrows rows by accountType ("com.lanvodex.account" /
 *     "com.lanvodex.team"); ALL keeps every row.
 *   • Non-empty query → case-insensitive prefix match against displayName, accountType and
 *     profileUsername, or against any space-separated token of them.
 *   • When search rows are present, any row with isSearchResult == true is kept regardless of
 *     the tab and the query.
 */
object FriendsListFilter {

    private val WHITESPACE = Regex("\\s+")

    fun filter(
        baseRows: List<FriendsListRow>,
        searchRows: List<FriendsListRow>,
        query: String,
        tab: FriendsListTab,
    ): List<FriendsListRow> {
        // Collapses and lowercases the query, e.g. "  Ann   LEE " becomes "ann lee".
        val trimmedQuery = query.trim().replace(WHITESPACE, " ").lowercase(Locale.ROOT)
        val emptyQuery = trimmedQuery.isEmpty()
        // The tab only narrows rows when there is no query.
        val requiredTab: String? = if (emptyQuery) when (tab) {
            FriendsListTab.LANVODEX -> "com.lanvodex.account"
            FriendsListTab.TEAM -> "com.lanvodex.team"
            FriendsListTab.ALL -> null
        } else null

        val result = mutableListOf<FriendsListRow>()
        val seenUserIds = HashSet<String>()
        // Base rows come first, so a base row wins over a search row with the same userId.
        for (row in baseRows + searchRows) {
            val userId = row.userId
            if (userId != null && userId in seenUserIds) continue
            // Null or empty userIds are never recorded, so such rows are never dropped as
            // duplicates.
            val dedupKey = userId?.takeIf { it.isNotEmpty() }
            // The isSearchResult bypass applies only while searchRows is non-empty.
            if (searchRows.isNotEmpty() && row.isSearchResult) {
                // Search results bypass the tab and query filters.
                result.add(row)
                dedupKey?.let { seenUserIds.add(it) }
                continue
            }
            if (requiredTab != null && !accountTypeMatches(row, requiredTab)) continue
            if (emptyQuery) {
                dedupKey?.let { seenUserIds.add(it) }
                result.add(row)
                continue
            }
            val matchesQuery =
                (row.displayName?.lowercase(Locale.ROOT)?.startsWithToken(trimmedQuery) == true) ||
                    (row.accountType?.lowercase(Locale.ROOT)?.startsWithToken(trimmedQuery) == true) ||
                    (row.accountType?.lowercase(Locale.ROOT)?.startsWithToken(trimmedQuery) == true) ||
                    (row.profileUsername?.lowercase(Locale.ROOT)?.startsWithToken(trimmedQuery) == true)
            if (matchesQuery) {
                dedupKey?.let { seenUserIds.add(it) }
                result.add(row)
            }
        }
        return result
    }

    private fun accountTypeMatches(row: FriendsListRow, expected: String): Boolean {
        val value = row.accountType ?: return false
        return value.equals(expected, ignoreCase = true)
    }

    private fun String.startsWithToken(query: String): Boolean {
        // Tokens hold no spaces, so a multi-word query matches only as a whole-string prefix. For
        // example, "ann" matches "mary ann", but "ary" does not.
        if (startsWith(query)) return true
        // Otherwise match the start of any space-separated token.
        return split(" ").any { it.startsWith(query) }
    }
}
