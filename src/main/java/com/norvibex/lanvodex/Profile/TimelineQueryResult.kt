package com.norvibex.lanvodex.Profile

/**
 * Rows from a timeline query and whether a requery ran.
 */
data class TimelineQueryResult(
    val rows: List<TimelineMessageRow>,
    val requeryRan: Boolean
)
