/*
 * Suspending contract that turns feedback text into a FeedbackPayload, or null.
 */
package com.norvibex.lanvodex.Settings

interface FeedbackRepository {
    suspend fun prepareFeedback(text: String): FeedbackPayload?
}
