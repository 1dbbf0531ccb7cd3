/*
 * Orders read receipt rows by their profiles' display names using compareValues.
 */
package com.norvibex.lanvodex.ConversationDetailList

class ReadReceiptNameComparator : Comparator<ReadReceiptRow> {
    override fun compare(a: ReadReceiptRow, b: ReadReceiptRow) = compareValues(
        a.profile.displayName,
        b.profile.displayName
    )
}
