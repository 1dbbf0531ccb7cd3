@file:JvmName("GroupSafetyNumberRepositoryKt")

package com.norvibex.lanvodex.LanvodexSignal

/**
 * Pure row-assembly step. Participants whose safety number changed (type 1)
 * or whose group sender key is unavailable (type 2) are recorded in the map
 * and listed first, in input order; all other participants follow, also in
 * input order. A failure while checking is reported and the remaining
 * participants are listed as regular rows.
 */
fun buildGroupSafetyRows(
    threadId: String,
    participants: List<String>,
    safetyNumberChanged: (String) -> Boolean,
    gskAvailable: (String, String) -> Boolean,
    reportFailure: (Exception) -> Unit
): GroupSafetyRows {
    // Insertion order is kept, so flagged participants stay in input order. For example, with [a,
    // b, c] where only b is flagged, the result is ordered [b, a, c].
    val rows = LinkedHashMap<String, ParticipantListAdapter.ParticipantType>()
    try {
        for (participantId in participants) {
            // A changed safety number takes precedence over a missing group sender key.
            rows[participantId] = if (safetyNumberChanged(participantId)) {
                ParticipantListAdapter.ParticipantType(participantId, ParticipantListAdapter.CHANGED_SAFETY_NUMBER)
            } else if (!gskAvailable(threadId, participantId)) {
                ParticipantListAdapter.ParticipantType(participantId, ParticipantListAdapter.GSK_UNAVAILABLE)
            } else {
                // Regular participants never enter the map.
                continue
            }
        }
    } catch (e: Exception) {
        // The loop stops at the first exception, so the failing participant and everyone after it
        // are listed as regular rows.
        reportFailure(e)
    }
    // Duplicate regular ids stay duplicated, while a flagged id appears only once.
    val regular = participants.filter { it !in rows }
    val ordered = rows.keys.toList() + regular
    return GroupSafetyRows(ordered, rows)
}
