/*
 * Holds an ordered list of user ids alongside a string-keyed map of participant types.
 */
package com.norvibex.lanvodex.LanvodexSignal

data class GroupSafetyRows(
    val orderedUserIds: List<String>,
    val changedSet: Map<String, ParticipantListAdapter.ParticipantType>
)
