/*
 * Forwards every intent this receiver gets to a listener held only through a weak reference, so
 * setEventListener must be called before events arrive; until then, intents are dropped.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.Context
import android.content.Intent
import androidx.annotation.UiThread
import com.norvibex.lanvodex.System.LocalBroadcastReceiver
import com.norvibex.lanvodex.Utils.RVLog
import java.lang.ref.WeakReference

/**
 * Local broadcast receiver for IndividualMessageFragment.
 * Forwards received intents to a weakly referenced listener.
 */
class IndividualMessageFragLocalBroadcastReceiver : LocalBroadcastReceiver() {

    private val logger = RVLog(IndividualMessageFragLocalBroadcastReceiver::class.java.simpleName)

    interface EventListener {
        fun onNewEventReceived(bundle: Intent? = null)
    }

    private var mWeakRefListener: WeakReference<EventListener>? = null

    fun setEventListener(weakRefListener: WeakReference<EventListener>) {
        mWeakRefListener = weakRefListener
    }

    @UiThread
    override fun onReceive(context: Context?, intent: Intent?) {
        // Does nothing if no listener was set or its referent was garbage collected; the intent is
        // passed on unchanged, even when null.
        mWeakRefListener?.get()?.onNewEventReceived(intent)
    }
}
