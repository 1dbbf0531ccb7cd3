package com.norvibex.lanvodex.Utils.feedback

import android.widget.ImageView
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Centralized utility for handling feedback UI and submission across multiple features.
 */
object FeedbackHelper {

    private val logger = RVLog(FeedbackHelper::class.simpleName)
    @JvmField
    val FEEDBACK_ACTION_TYPE_TRANSCRIBE = "transcribe"
    @JvmField
    val FEEDBACK_ACTION_TYPE_TRANSLATE = "translate"
    @JvmField
    val FEEDBACK_ACTION_TYPE_SUMMARIZE = "summarize"
    @JvmField
    val FEEDBACK_ACTION_TYPE_CHAT_SUMMARY = "chat_summary"
    @JvmField
    val FEEDBACK_ACTION_TYPE_NONE = "none"
    /**
     * Sets up the feedback UI based on existing feedback status or defaults.
     *
     * @param threadId      The thread ID associated with the feedback.
     * @param messageId     The message ID for which the feedback is provided.
     * @param featureName   The feature associated with the message (e.g., transcribe).
     * @param thumbsUpIcon  ImageView for the thumbs up icon.
     * @param thumbsDownIcon ImageView for the thumbs down icon.
     * @param isFromSelf    Whether the message was sent by the current user.
     */
    @JvmStatic
    fun setupFeedbackUI(
        threadId: String,
        messageId: String,
        featureName: String,
        thumbsUpIcon: ImageView,
        thumbsDownIcon: ImageView,
        isFromSelf: Boolean
    ) {
        // With an empty id the icons are left exactly as they were, with no clearing or lookup.
        if (threadId.isEmpty() || messageId.isEmpty()) return

        // Runs on Main because the ImageViews are changed inside. The scope is a new one, not tied
        // to any view.
        CoroutineScope(Dispatchers.Main).launch {
            // Fetch feedback status
            val feedbackStatus = FeedbackCacheManager.getInstance().getFeedbackStatus(threadId, messageId, featureName)

            val feedbackDetails = feedbackStatus?.payload

            // Both the submitted flag and a payload are required. Anything else falls through to
            // the cleared, enabled state.
            if (feedbackStatus?.isSubmitted == true && feedbackDetails != null) {
                try {
                    val jsonObject = JSONObject(feedbackDetails)
                    // The branch below switches on the stored actionType, not featureName. A
                    // missing key gives "" and is only logged.
                    val actionType = jsonObject.optString("actionType", "")
                    val isPositive = jsonObject.optBoolean("isPositive", false)

                    when (actionType) {

                        // The same action types that submitFeedback accepts restore the stored
                        // state here.
                        FEEDBACK_ACTION_TYPE_TRANSCRIBE, FEEDBACK_ACTION_TYPE_TRANSLATE, FEEDBACK_ACTION_TYPE_SUMMARIZE, FEEDBACK_ACTION_TYPE_CHAT_SUMMARY -> {
                            // Passing false disables both icons, so submitted feedback cannot be
                            // sent again.
                            updateFeedbackUI(thumbsUpIcon, thumbsDownIcon, isPositive, false, isFromSelf)
                        }
                        else -> { logger.error("Feedback ignored for feature: $featureName") }
                    }
                } catch (e: JSONException) {
                    Utils.handleException("Error parsing feedback payload: ${e.message}", e)
                }
            } else {
                // If no feedback exists, clear UI and enable submission
                try {
                    // With no submitted feedback the decision uses featureName instead.
                    when (featureName) {
                        FEEDBACK_ACTION_TYPE_TRANSCRIBE, FEEDBACK_ACTION_TYPE_TRANSLATE, FEEDBACK_ACTION_TYPE_SUMMARIZE, FEEDBACK_ACTION_TYPE_CHAT_SUMMARY -> {
                            clearFeedbackUI(thumbsUpIcon, thumbsDownIcon, isFromSelf)
                        }
                        else -> { logger.error("Feedback ignored for feature: $featureName") }
                    }
                } catch (e: Exception) {
                    Utils.handleException("Error clearing feedback UI: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Submits user feedback and updates the UI.
     *
     * @param threadId        The thread ID associated with the feedback.
     * @param messageId       The message ID for which the feedback is provided.
     * @param actionType      The type of action being feedbacked on (e.g., "transcribe").
     * @param isPositive      Whether the feedback is positive or negative.
     * @param thumbsUpIcon    ImageView for the thumbs up icon.
     * @param thumbsDownIcon  ImageView for the thumbs down icon.
     * @param sentByMe       Whether the feedback is from a sent message (true) or incoming message (false).
     */
    @JvmStatic
    fun submitFeedback(
        threadId: String,
        messageId: String,
        actionType: String = FEEDBACK_ACTION_TYPE_NONE,
        isPositive: Boolean,
        thumbsUpIcon: ImageView,
        thumbsDownIcon: ImageView,
        sentByMe: Boolean,
    ) {
        try {
            // Create feedback payload
            val payload = JSONObject().apply {
                put("threadId", threadId)
                put("messageId", messageId)
                put("actionType", actionType)
                put("isPositive", isPositive)
            }

            // Save feedback with submission status
            CoroutineScope(Dispatchers.IO).launch {
                // The feedback is stored under actionType as the feature key, while
                // setupFeedbackUI looks it up by featureName. The two must match for the state to
                // be restored. The flag is always true here.
                FeedbackCacheManager.getInstance().saveFeedback(
                    threadId,
                    messageId,
                    actionType,
                    true,
                    payload.toString()
                )
            }

            // Update UI after submission
            when (actionType) {
                // Any other actionType, including the default NONE, returns without touching the
                // UI, but the save above has already been launched.
                FEEDBACK_ACTION_TYPE_TRANSCRIBE, FEEDBACK_ACTION_TYPE_TRANSLATE, FEEDBACK_ACTION_TYPE_SUMMARIZE, FEEDBACK_ACTION_TYPE_CHAT_SUMMARY -> {
                    updateFeedbackUI(thumbsUpIcon, thumbsDownIcon, isPositive, false, sentByMe)
                }
                else -> { return }
            }
        } catch (e: JSONException) {
            Utils.handleException("Error creating feedback payload: ${e.message}", e)
        }
    }

    /**
     * Updates the UI for feedback buttons based on user interaction.
     */
    private fun updateFeedbackUI(
        thumbsUpIcon: ImageView,
        thumbsDownIcon: ImageView,
        isPositive: Boolean,
        enabled: Boolean,
        sentByMe: Boolean
    ) {
        // The chosen side gets a filled icon and the other side gets an outline. Black variants
        // are used only for own messages in light theme; white is used otherwise.
        thumbsUpIcon.setImageResource(
            if (isPositive) {
                if (sentByMe && !ThemeUtils.isDarkThemeSelected()) {
                    R.drawable.thumbs_up_black_filled
                } else {
                    R.drawable.thumbs_up_white_filled
                }
            } else {
                if (sentByMe && !ThemeUtils.isDarkThemeSelected()) {
                    R.drawable.summarize_thumbs_up_black_icon
                } else {
                    R.drawable.summarize_thumbs_up_icon
                }
            }
        )

        thumbsDownIcon.setImageResource(
            if (!isPositive) {
                if (sentByMe && !ThemeUtils.isDarkThemeSelected()) {
                    R.drawable.thumbs_down_black_filled
                } else {
                    R.drawable.thumbs_down_white_filled
                }
            } else {
                if (sentByMe && !ThemeUtils.isDarkThemeSelected()) {
                    R.drawable.summarize_thumbs_down_black_icon
                } else {
                    R.drawable.summarize_thumbs_down_icon
                }
            }
        )

        // The same flag applies to both icons, so they are always enabled or disabled together.
        thumbsUpIcon.isEnabled = enabled
        thumbsDownIcon.isEnabled = enabled
    }

    /**
     * Clears the feedback UI and enables submission.
     */
    private fun clearFeedbackUI(thumbsUpIcon: ImageView, thumbsDownIcon: ImageView, sentByMe: Boolean) {
        // Both sides get outline icons with the same theme rule as updateFeedbackUI, and both are
        // enabled for a new submission.
        thumbsUpIcon.setImageResource(
            if (sentByMe && !ThemeUtils.isDarkThemeSelected()) {
                R.drawable.summarize_thumbs_up_black_icon
            } else {
                R.drawable.summarize_thumbs_up_icon
            }
        )
        thumbsDownIcon.setImageResource(
            if (sentByMe && !ThemeUtils.isDarkThemeSelected()) {
                R.drawable.summarize_thumbs_down_black_icon
            } else {
                R.drawable.summarize_thumbs_down_icon
            }
        )
        thumbsUpIcon.isEnabled = true
        thumbsDownIcon.isEnabled = true
    }
}
