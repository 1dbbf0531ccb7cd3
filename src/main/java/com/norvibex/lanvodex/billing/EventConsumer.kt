/*
 * Forwards each view model Event to the activity's handleEvent, so the activity can be used
 * wherever a Consumer is expected.
 */
package com.norvibex.lanvodex.billing

import java.util.function.Consumer

class EventConsumer internal constructor(private val activity: PurchaseProAiActivity) :
    Consumer<PurchaseProAiViewModel.Event> {
    override fun accept(event: PurchaseProAiViewModel.Event) {
        activity.handleEvent(event)
    }
}
