package com.norvibex.lanvodex.Intents

import android.content.Intent
import java.util.UUID

/**
 * A request intent with its processing state and a unique id.
 */
data class AudioRequest(
    val intent: Intent,
    var processed: Boolean = false,
    val id: UUID = UUID.randomUUID()
)
