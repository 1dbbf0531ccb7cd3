/*
 * One-off outcomes of saving the profile or checking a username.
 */
package com.norvibex.lanvodex.Profile

sealed interface YourProfileEvent {
    data object Saved : YourProfileEvent
    data object UsernameTaken : YourProfileEvent
    data object SaveFailed : YourProfileEvent
    data object CheckFailed : YourProfileEvent
}
