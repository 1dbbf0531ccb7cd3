package com.norvibex.lanvodex.bulksummarize

/**
 * Time windows a bulk summary can cover; each ordinal doubles as the dialog's list index.
 */
enum class SummaryOption {
    HOUR,
    DAY,
    WEEK
}
