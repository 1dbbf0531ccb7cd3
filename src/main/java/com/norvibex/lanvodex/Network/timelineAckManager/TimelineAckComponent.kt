/*
 * Dagger singleton component that builds the TimelineAckInterface implementation selected by
 * TimelineAckModule.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [TimelineAckModule::class])
interface TimelineAckComponent{
    fun getTimeAckHandlerImpl() : TimelineAckInterface
}
