/*
 * Builds the "Reply to …" headers and previews for a reply being written and for replies shown
 * inside message rows, and holds the pending reply state between calls. getRevoxText turns
 * profile, conversation and message-cursor lookups into a by-sender and to-recipients phrase, and
 * each header builder puts that phrase before the sender name whenever it is non-empty.
 * addViewToActionBar maps a message's content type to a MessageType and a label for the
 * before-sending view. handleReplyToRow shows one of three row views and fills it through
 * addReplyToMessagePreview. The pending bundle and audio flag are plain volatile fields with
 * setters and getters, and no code here ever clears them.
 */
package com.norvibex.lanvodex.Utils.replyTo

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToAudioView
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToBeforeSendingView
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToImageView
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToTextView
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.MessageControl.MessageHeader.CONTENT_TYPES
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.ProfilesController

import kotlin.jvm.JvmStatic

import org.apache.commons.lang3.ArrayUtils
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

object ReplyUiUtil {

    /**
     * Pending reply payload stored by handleReplyToMessage and read by getReplyToMessage; volatile
     * makes a write visible to other threads, but a set followed by a get is not atomic.
     */
    @Volatile private var replyToBundle: Bundle? = null
    /**
     * Set by handleMessageRepliedWithAudio; stays at its last value until the next call.
     */
    @Volatile private var messageRepliedWithAudio: Boolean = false

    /**
     * Used by both header builders and by addForwardedIcon, which detects and strips exactly this
     * prefix, so changing it changes what addForwardedIcon recognises.
     */
    private const val replyToPrefix = "Reply to"
    private val logger = RVLog(ReplyUiUtil::class.java.getSimpleName())

    /**
     * Label for file-share replies; addViewToActionBar passes contentJson's file_name, and
     * optString gives "" when that key is missing, so the label ends in a bare trailing space.
     */
    @JvmStatic
    fun getDropboxBody(fileName: String) = "Dropbox $fileName"

    /**
     * Returns "" for a null header, a starred-chat thread or a hidden message. Otherwise it joins
     * a by-part, written only when the header carries a revox id, with a to-part built from the
     * recipients. The sender falls back to the profile first name when senderName is empty.
     */
    private fun getRevoxText(
        repliedMessageHeader: MessageHeader?
    ): String {
        var revoxText = ""
        if (repliedMessageHeader != null &&
            !Utils.isStarredChat(repliedMessageHeader.threadId) &&
            !repliedMessageHeader.meta.isHidden()) {
            val messageId = repliedMessageHeader.messageId
            val messageSender = if (StringUtils.isNotEmpty(
                    repliedMessageHeader.senderName))
                repliedMessageHeader.senderName
            else
                ProfilesController.getInstance()
                    .getFirstNameForUser(repliedMessageHeader.from)
            val revoxMessageId = repliedMessageHeader.getRevoxMessageID()
            val messageCursor = MessageController.getInstance().getConversationDetailCursor()
            // Looks up recipients by the revox id first and uses the message's own id only when
            // that lookup returns null.
            var recipients = messageCursor.getRevoxRecipients(revoxMessageId)
            if (recipients == null) {
                recipients = messageCursor.getRevoxRecipients(messageId)
            }
            // True when the revox id is empty; the by-part is written only when this is false.
            val isCurrentMessageRevoxed = StringUtils.isEmpty(revoxMessageId)
            // With no recipients and no revox id, nothing is built and the result stays "".
            if (!ArrayUtils.isEmpty(recipients) || isCurrentMessageRevoxed.not()) {
                val context = LanvodexApplication.getContext()
                val builder = StringBuilder()
                if (isCurrentMessageRevoxed.not()) {
                    builder.append(context.getString(R.string.revox_by)).append(' ')
                        .append(messageSender)
                }
                // The to-part is skipped when every recipient is a starred or timeline chat.
                if (!ArrayUtils.isEmpty(recipients) &&
                    !containsOnlyStarredOrTimelineChat(recipients)) {
                    // After a by-part the wording continues with small_to; otherwise it opens with
                    // revox_to.
                    if (StringUtils.isNotEmpty(builder)) {
                        builder.append(' ').append(context.getString(R.string.small_to))
                    } else {
                        builder.append(context.getString(R.string.revox_to))
                    }
                    builder.append(' ')
                    // The size check counts all recipients, but the count below skips starred and
                    // timeline ones. Example: [A, B, starredS] has size 3, so it writes the count,
                    // 2, followed by the chats string. [A, timelineT] has size 2, so the count
                    // written is 1.
                    if (recipients!!.size == 1 && StringUtils.isNotEmpty(recipients[0])) {
                        val conversation = ConversationController.getInstance()
                            .getConversationWithThreadId(recipients[0])
                        builder.append(conversation.subject)
                    } else {
                        builder
                            .append(
                                String.format("%d %s",
                                    getRevoxRecipsCount(recipients),
                                    context.getString(R.string.chats)
                                )
                            )
                    }
                }
                revoxText = builder.toString()
            }
        }
        return revoxText
    }

    /**
     * Null gives false. An empty array gives true because the loop never returns early, though
     * getRevoxText only calls this with a non-empty array.
     */
    private fun containsOnlyStarredOrTimelineChat(recipients: Array<String>?): Boolean {
        if (recipients == null) {
            return false
        }
        for (i in recipients) {
            if (!Utils.isStarredChat(i) && !Utils.isTimeline(i)) {
                return false
            }
        }
        return true
    }

    /**
     * Revox text takes priority. After that, messages from other users show their senderName,
     * while messages from the current user or the bot account show the user's own full name.
     */
    @JvmStatic
    fun getRepliedToSenderName(
        repliedMessageHeader: MessageHeader
    ): String {
        val revoxText = getRevoxText(repliedMessageHeader)
        return when {
            revoxText.isNotEmpty() -> revoxText
            repliedMessageHeader.from != ProfilesController.getInstance().myProfile.userId &&
                    repliedMessageHeader.from != "lanvodex.bot@lanvodex.com" -> {
                repliedMessageHeader.senderName
            }
            else -> {
                ProfilesController.getInstance().myProfile.firstLast
            }
        }
    }

    /**
     * Counts recipients that are neither starred nor timeline chats; a null array gives 0.
     */
    private fun getRevoxRecipsCount(recipients: Array<String>?): Int {
        var count = 0
        recipients?.let { recips ->
            recips.forEach { recip ->
                if (!Utils.isStarredChat(recip) && !Utils.isTimeline(recip)) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Chooses both the label and the content passed to ReplyToBeforeSendingView; isGif(String)
     * compares against the same "Gif" label used for this case.
     */
    enum class MessageType {
        Text, Photo, Gif, Video, Audio, FileShare
    }

    /**
     * Replaces anything already in the container with a new preview. Closing it calls onClose and
     * then empties the container, so the preview disappears even if onClose does nothing.
     */
    @JvmStatic
    fun addViewToActionBar(
            messageHeader: MessageHeader,
            container: FrameLayout,
            onClose: () -> Unit
    ) {
        val replyToBeforeSendingView = ReplyToBeforeSendingView(container.context)
        container.removeAllViews()
        container.addView(replyToBeforeSendingView)
        // IMAGE is split by the fmt field, TEXT with subType file_share becomes FileShare, and any
        // other type falls back to Text.
        val messageType = when (messageHeader.type) {
            CONTENT_TYPES.IMAGE -> if (isGif(messageHeader)) MessageType.Gif else MessageType.Photo
            CONTENT_TYPES.AUDIO -> MessageType.Audio
            CONTENT_TYPES.VIDEO -> MessageType.Video
            CONTENT_TYPES.TEXT -> if (messageHeader.subType == "file_share") {
                MessageType.FileShare
            } else {
                MessageType.Text
            }
            else -> MessageType.Text
        }
        // Audio shows the formatted durationMs, Text shows the body, and the other types show a
        // fixed word.
        val textPostFix = when (messageType) {
            MessageType.Photo -> "Photo"
            MessageType.Gif -> "Gif"
            MessageType.Video -> "Video"
            MessageType.Audio -> Utils.getFormattedDuration(messageHeader.durationMs)
            MessageType.Text -> messageHeader.body
            MessageType.FileShare -> {
                val fileName = messageHeader.contentJson
                    .optString("file_name")
                getDropboxBody(fileName)
            }
        }
        val revoxText = getRevoxText(messageHeader)
        // Uses replyingToHeader, which decides "Me" by sender id, unlike replyToHeader, which
        // compares display names.
        messageHeader.replyingToHeader(revoxText).let { value ->
            replyToBeforeSendingView.setContent(messageType, value, textPostFix,
                    messageHeader) { view ->
                onClose()
                // Runs after onClose, so the callback still sees the preview attached.
                container.removeAllViews()
            }
        }
    }

    /**
     * Passing null clears the pending reply.
     */
    @JvmStatic
    fun handleReplyToMessage(replyToBundle: Bundle?) {
        this.replyToBundle = replyToBundle
    }

    @JvmStatic
    fun getReplyToMessage() = replyToBundle

    @JvmStatic
    fun handleMessageRepliedWithAudio(isReplyToWithAudio: Boolean) {
        this.messageRepliedWithAudio = isReplyToWithAudio
    }

    @JvmStatic
    fun getMessageRepliedWithAudio() = messageRepliedWithAudio

    /**
     * fmt defaults to "jpg" when absent, so an image without fmt counts as a Photo; the comparison
     * ignores case.
     */
    @JvmStatic
    fun isGif(messageHeader: MessageHeader): Boolean {
        val format = messageHeader.contentJson
            .optString("fmt", "jpg")
        return format.equals("gif", ignoreCase = true)
    }

    /**
     * Case-sensitive match against the label written for gifs.
     */
    @JvmStatic
    fun isGif(value: String) = value == "Gif"

    /**
     * Header for replies already shown in rows. Non-empty revox text X gives "Reply to X".
     * Otherwise it writes "Reply to Me" when repliesToSenderName equals the user's full name, and
     * "Reply to <name>" for anyone else.
     */
    private fun replyToHeader(messageHeader: MessageHeader,
                              revoxText: String) =
            if (revoxText.isNotEmpty())
                "$replyToPrefix $revoxText"
            else if (messageHeader.repliesToSenderName ==
                    ProfilesController.getInstance().getMyProfile().firstLast)
                "$replyToPrefix Me"
            else
                "$replyToPrefix ${messageHeader.repliesToSenderName}"

    /**
     * Header for the message being replied to before sending; the default "" skips the revox
     * branch.
     */
    private fun MessageHeader.replyingToHeader(revoxText: String = "") =
            if (revoxText.isNotEmpty()) {
                "$replyToPrefix $revoxText"
            } else if (from != ProfilesController.getInstance().myProfile.userId &&
                    from != "lanvodex.bot@lanvodex.com") {
                "$replyToPrefix $senderName"
            } else {
                "$replyToPrefix Me"
            }

    /**
     * Casts view to the class that matches repliesToContentType, so the caller must pass the
     * matching view or the cast throws ClassCastException. The revox text is taken from this
     * message's header, not from the replied-to message.
     */
    @JvmStatic
    private fun addReplyToMessagePreview(
            view: View,
            messageHeader: MessageHeader,
            isTemporaryView: Boolean
    ) {
        val revoxText = getRevoxText(messageHeader)
        when (messageHeader.repliesToContentType) {
            CONTENT_TYPES.IMAGE -> {
                val isGif = "gif".equals(
                    messageHeader.repliesToImageFormat, ignoreCase = true
                )
                // For images the replied-to message id is passed in both id positions; the video
                // branch passes repliesToThumbnailId in the second one.
                val replyToImageView = view as ReplyToImageView
                replyToImageView.setReplyContent(
                        messageHeader.repliesToMessageId,
                        replyToHeader(messageHeader, revoxText),
                        if (isGif) "Gif" else "Photo",
                        messageHeader.repliesToMessageId, isTemporaryView)
            }
            CONTENT_TYPES.AUDIO -> {
                val replyToAudioView = view as ReplyToAudioView
                replyToAudioView.setReplyContent(
                        messageHeader.repliesToMessageId,
                        replyToHeader(messageHeader, revoxText),
                        messageHeader.repliesToDuration,
                        isTemporaryView)
            }
            CONTENT_TYPES.VIDEO -> {
                val replyToImageView = view as ReplyToImageView
                replyToImageView.setReplyContent(
                        messageHeader.repliesToMessageId,
                        replyToHeader(messageHeader, revoxText), "Video",
                        messageHeader.repliesToThumbnailId, isTemporaryView)
            }
            // File shares reuse the text preview, showing repliesToBody.
            CONTENT_TYPES.TEXT, CONTENT_TYPES.FILE_SHARE -> {
                val replyToTextView = view as ReplyToTextView
                // A null body becomes "" so the text view always gets a non-null string.
                val replyToBody = if (messageHeader.repliesToBody != null)
                    messageHeader.repliesToBody
                else
                    ""
                val header = replyToHeader(messageHeader, revoxText)
                replyToTextView.setReplyContent(header, replyToBody,
                        isTemporaryView, messageHeader.repliesToMessageId)
            }
            else -> {}
        }
    }

    /**
     * For each content type, the matching view is made visible and the other two are set to GONE;
     * only that visible view is filled. With no repliesToJSON, or an unlisted type, all three are
     * hidden. Null views are skipped, so callers may pass only the views they have.
     */
    @JvmStatic
    fun handleReplyToRow(
            textRepliedTo: View?, imageRepliedTo: View?, audioRepliedTo: View?,
            messageHeader: MessageHeader, isTemporaryView: Boolean
    ) {
        if (messageHeader.repliesToJSON != null) {
            when (messageHeader.repliesToContentType) {
                CONTENT_TYPES.TEXT -> {
                    if (textRepliedTo != null) {
                        textRepliedTo.visibility = View.VISIBLE
                    }
                    if (imageRepliedTo != null) {
                        imageRepliedTo.visibility = View.GONE
                    }
                    if (audioRepliedTo != null) {
                        audioRepliedTo.visibility = View.GONE
                    }
                    textRepliedTo?.let {
                        addReplyToMessagePreview(
                            it, messageHeader, isTemporaryView
                        )
                    }
                }
                CONTENT_TYPES.IMAGE, CONTENT_TYPES.VIDEO -> {
                    if (imageRepliedTo != null) {
                        imageRepliedTo.visibility = View.VISIBLE
                    }
                    if (textRepliedTo != null) {
                        textRepliedTo.visibility = View.GONE
                    }
                    if (audioRepliedTo != null) {
                        audioRepliedTo.visibility = View.GONE
                    }
                    imageRepliedTo?.let {
                        addReplyToMessagePreview(
                            it, messageHeader, isTemporaryView
                        )
                    }
                }
                CONTENT_TYPES.AUDIO -> {
                    if (audioRepliedTo != null) {
                        audioRepliedTo.visibility = View.VISIBLE
                    }
                    if (textRepliedTo != null) {
                        textRepliedTo.visibility = View.GONE
                    }
                    if (imageRepliedTo != null) {
                        imageRepliedTo.visibility = View.GONE
                    }
                    audioRepliedTo?.let {
                        addReplyToMessagePreview(
                            it, messageHeader, isTemporaryView
                        )
                    }
                }
                CONTENT_TYPES.FILE_SHARE -> {
                    if (textRepliedTo != null) {
                        textRepliedTo.visibility = View.VISIBLE
                    }
                    if (imageRepliedTo != null) {
                        imageRepliedTo.visibility = View.GONE
                    }
                    if (audioRepliedTo != null) {
                        audioRepliedTo.visibility = View.GONE
                    }
                    textRepliedTo?.let {
                        addReplyToMessagePreview(
                            it, messageHeader, isTemporaryView
                        )
                    }
                }
                else -> {
                    if (textRepliedTo != null) {
                        textRepliedTo.visibility = View.GONE
                    }
                    if (imageRepliedTo != null) {
                        imageRepliedTo.visibility = View.GONE
                    }
                    if (audioRepliedTo != null) {
                        audioRepliedTo.visibility = View.GONE
                    }
                }
            }
        } else {
            if (audioRepliedTo != null) {
                audioRepliedTo.visibility = View.GONE
            }
            if (textRepliedTo != null) {
                textRepliedTo.visibility = View.GONE
            }
            if (imageRepliedTo != null) {
                imageRepliedTo.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing unless header starts with the prefix. When the text after the prefix begins
     * with the revox_by string, it draws the forwarded icon between the prefix and that text;
     * otherwise it sets the header as plain text.
     */
    fun addForwardedIcon(
            header: String,
            mHeaderText: TextView,
            resources: Resources
    ) {
        val forwardedToDrawable = ResourcesCompat.getDrawable(
                resources,
                R.drawable.chatdetail_forwarded, null
        )
        val fullRevoxBy = mHeaderText.context.applicationContext
                .getString(R.string.revox_by)
        if (header.startsWith(replyToPrefix)) {
            // Drops the prefix and surrounding spaces. For example, "Reply to  X" becomes "X".
            val text = header.substring(replyToPrefix.length).trim()
            if (text.startsWith(fullRevoxBy)) {
                val spannableString = SpannableStringBuilder()
                        .append(replyToPrefix).append(" ")
                forwardedToDrawable?.let {
                    // White tint in the dark theme and grey otherwise, applied with SRC_IN so only
                    // the icon's shape keeps the colour.
                    if (ThemeUtils.isDarkThemeSelected()) {
                        it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    } else {
                        it.setColorFilter(0xff666666.toInt(), PorterDuff.Mode.SRC_IN)
                    }
                    // Scales the icon to the text line height while keeping its aspect ratio.
                    // Example: line height 40 and an intrinsic size of 24x16 give a width of 40 *
                    // 1.5 = 60.
                    val h = mHeaderText.lineHeight
                    val w = (h * (it.intrinsicWidth.toFloat() / it.intrinsicHeight)).toInt()
                    it.setBounds(0, 0, w, h)
                    // Adds one placeholder character for the ImageSpan to cover;
                    // EXCLUSIVE_EXCLUSIVE keeps text appended later outside the span.
                    spannableString.append(".")
                    val imageSpan = ImageSpan(it, ImageSpan.ALIGN_BASELINE)
                    spannableString.setSpan(
                            imageSpan, spannableString.length - 1,
                            spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // Appended straight after the icon with no separating space; if the drawable is
                // null, only the prefix and the text remain.
                spannableString.append(text)
                mHeaderText.setText(spannableString, TextView.BufferType.SPANNABLE)
            } else {
                mHeaderText.text = header
            }
        }
    }

    /**
     * A tap is acted on only when context is a ConversationDetail. Exceptions thrown while
     * handling the tap are passed to Utils.handleException instead of reaching the click
     * dispatcher.
     */
    fun repliedToMessageClickListener(
            repliedToMessageLayout: View?,
            repliesToMessageId: String,
            context: Context
    ) {
        repliedToMessageLayout?.setOnClickListener { v: View? ->
            try {
                if (context is ConversationDetail) {
                    context.setupReplyToClickListener(v, repliesToMessageId)
                }
            } catch (e: Exception) {
                Utils.handleException(e.message, e)
            }
        }
    }

    /**
     * Adds reply=true only for reply actions and leaves args untouched otherwise; the JSONObject
     * overload below does the same.
     */
    @JvmStatic
    fun addReplyToPropToFireBaseEvent(isReplyToAction: Boolean, args: Bundle) {
        if (isReplyToAction) {
            args.putBoolean("reply", true)
        }
    }

    @JvmStatic
    fun addReplyToPropToFireBaseEvent(isReplyToAction: Boolean, args: JSONObject) {
        if (isReplyToAction) {
            args.put("reply",true)
        }
    }
}
