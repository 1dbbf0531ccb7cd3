package com.norvibex.lanvodex.contacts

// Display items for the Friends-and-Contacts screen: a section header plus one row
// per contact.
sealed interface FriendsAndContactsListItem {
    /**
     * Data class equality makes two headers with the same flag equal items.
     */
    data class Header(val isRemote: Boolean) : FriendsAndContactsListItem

    // [isSectionLast] marks the final row of its section.
    data class Row(
        val row: PhoneContactRow,
        val isSelected: Boolean,
        val isSectionLast: Boolean,
    ) : FriendsAndContactsListItem
}
