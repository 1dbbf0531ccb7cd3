/*
 * Names the three outcomes a profile picture upload can report.
 */
package com.norvibex.lanvodex.Profile

sealed interface ProfilePicUploadResult {
    data object Success : ProfilePicUploadResult

    data object Failed : ProfilePicUploadResult

    data object TooLarge : ProfilePicUploadResult
}
