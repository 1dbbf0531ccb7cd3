/*
 * Forwards each non-null broadcast intent into a coroutine producer channel using trySend, which
 * does not suspend, so an intent the channel cannot accept is lost.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.Context
import android.content.Intent
import com.norvibex.lanvodex.System.LocalBroadcastReceiver
import kotlinx.coroutines.channels.ProducerScope

class NewMessageReceiver(private val scope: ProducerScope<Intent>) : LocalBroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let { scope.trySend(it) }
    }
}
