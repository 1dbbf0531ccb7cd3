package com.norvibex.lanvodex.contacts

/**
 * Renderable item for the compose contact picker: either a section
 * [Header] or a contact [Row] together with its selection state.
 */
sealed interface ComposeListItem {
    /**
     * isRemote selects the alternate header title and view id when bound.
     */
    data class Header(val isRemote: Boolean) : ComposeListItem

    data class Row(
        val row: ComposeContactRow,
        val isSelected: Boolean,
    ) : ComposeListItem
}
