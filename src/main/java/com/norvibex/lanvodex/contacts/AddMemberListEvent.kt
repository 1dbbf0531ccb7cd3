/*
 * Events for the add-member screen. Finished carries whether the member edit succeeded.
 */
package com.norvibex.lanvodex.contacts

sealed class AddMemberListEvent {
    data class Finished(val memberAdded: Boolean) : AddMemberListEvent()
}
