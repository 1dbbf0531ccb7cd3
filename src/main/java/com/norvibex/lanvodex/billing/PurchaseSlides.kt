/*
 * Defines a fixed set of purchase feature slides. Each slide bundles an image resource, title and
 * description string resources, a flag that says how to read the image id, and an analytics event
 * string. Callers read these fields directly, and @JvmField exposes them to Java as plain fields
 * rather than getters.
 */
package com.norvibex.lanvodex.billing

import androidx.annotation.StringRes

import com.norvibex.lanvodex.R

import kotlin.jvm.JvmField

/**
 * Constants keep their declaration order, so values() and ordinal follow the listing below. Moving
 * a constant changes any order or index built from them.
 */
enum class PurchaseSlides(
        @JvmField
        val imageResId: Int,
        @StringRes
        @JvmField
        val titleResId: Int,
        @StringRes
        @JvmField
        val descResId: Int,
        @JvmField
        val isImgAttribute: Boolean,
        @JvmField
        val strMPEvent: String
) {
    PURCHASE_DATA(
            R.drawable.prepurchase_unlimited_storage,
            R.string.dataretention_feature,
            R.string.datarentention_feature_desc,
            false,
            "dataretention"
    ),
    PURCHASE_ZAPIER_INTG(
            R.drawable.zapier_integration_icon,
            R.string.zapier_integration,
            R.string.zapier_integration_desc,
            false,
            "zapier"
    ),
    PURCHASE_TRANSCRIPTION(
            R.drawable.prepurchase_transcription,
            R.string.pro_purchase_transcribe_title,
            R.string.pro_purchase_transcribe_message,
            false,
            "transcription"
    ),
    PURCHASE_SUMMARIZATION(
            R.drawable.prepurchase_summarization,
            R.string.pro_purchase_summarize_title,
            R.string.pro_purchase_summarize_message,
            false,
            "transcription"
    ),
    PURCHASE_FULL_MESSAGE_CONTROL(
            R.drawable.prepurchase_admin_control,
            R.string.full_message_control_feature_new,
            R.string.full_message_control_feature_desc_new,
            false,
            "full_message_control"
    ),
    PURCHASE_INTERRUPT(
            R.drawable.prepurchase_walkie_talkie,
            R.string.real_walkie_talkie_new,
            R.string.real_walkie_talkie_desc,
            false,
            "walkietalkie"
    ),
    /**
     * Here the image id is an R.attr theme attribute rather than a drawable, which is why
     * isImgAttribute is true. The id must be resolved against the current theme before it can be
     * drawn.
     */
    PURCHASE_RECALL_MESSAGES(
            R.attr.prepurchaseRecallIcon,
            R.string.recall_messages,
            R.string.purchase_recall_msg_desc,
            true,
            "recall"
    ),
    PURCHASE_SAVE_MESSAGES(
            R.drawable.prepurchase_download,
            R.string.pro_save_msgs_title,
            R.string.pro_save_msgs_description,
            false,
            "savemsgs"
    ),
    PURCHASE_BROADCAST(
            R.drawable.prepurchase_broadcast,
            R.string.broadcast_chat,
            R.string.broadcast_feature_desc_new,
            false,
            "broadcast"
    ),
    /**
     * This follows the same pattern as PURCHASE_RECALL_MESSAGES: an attribute id paired with true.
     */
    PURCHASE_EXNOTIF(
            R.attr.prepurchaseXtrnotifIcon,
            R.string.never_miss_vox_new,
            R.string.never_miss_vox_desc_new,
            true,
            "extnotifs"
    ),
    PURCHASE_SUPPORT(
            R.drawable.prepurchase_support,
            R.string.premium_support,
            R.string.premium_support_desc_new,
            false,
            "support"
    )
}
