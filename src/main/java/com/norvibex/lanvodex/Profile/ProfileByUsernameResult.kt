/*
 * Models a username lookup outcome as either a Found profile or NotFound.
 */
package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.Profile

sealed interface ProfileByUsernameResult {
    data class Found(val profile: Profile) : ProfileByUsernameResult

    data object NotFound : ProfileByUsernameResult
}
