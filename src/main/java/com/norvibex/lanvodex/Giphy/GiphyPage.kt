/*
 * Accumulated GIF results, plus paging offset, total count, and the search mode and query that
 * produced them.
 */
package com.norvibex.lanvodex.Giphy

data class GiphyPage(
    val items: List<GiphyData>,
    val offset: Int,
    val totalCount: Int,
    val isSearch: Boolean,
    val query: String?,
)
