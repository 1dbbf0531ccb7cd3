/*
 * Builds the reply preview that has a close button, showing the quoted message as an audio
 * duration, an image thumbnail or plain text depending on its type. init inflates the layout and
 * caches the children. setContent then fills the header, switches which container is visible,
 * attaches the caller's cancel listener and applies a palette. Unlike the other reply views in
 * this document, it adds no click handling for the replied-to message, and its colors depend only
 * on the theme.
 */
package com.norvibex.lanvodex.ConversationDetailList.replyToViews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvibex.lanvodex.ConversationDetailList.GifMessageView
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil

class ReplyToBeforeSendingView : FrameLayout {

    private var mHeaderText: TextView? = null
    private var mBodyText: TextView? = null
    private var mImageContainer:ConstraintLayout? = null
    private var mAudioContainer: LinearLayout? = null
    private var mAudioDuration: TextView? = null
    private var mCloseButton: View? = null
    private var replyToBeforeSendingView: View? = null
    private var micIcon:ImageView? = null
    private var thumbnailView:ImageView? = null
    private var gifMessageView:GifMessageView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.reply_to_before_sending, this, true)
        mImageContainer = view.findViewById(R.id.image_container)
        thumbnailView= view.findViewById(R.id.reply_thumbnail)
        gifMessageView= view.findViewById(R.id.reply_gif)
        mHeaderText = view.findViewById(R.id.reply_header)
        mBodyText = view.findViewById(R.id.reply_body)
        mAudioContainer = view.findViewById(R.id.audio_container)
        mAudioDuration = view.findViewById(R.id.audio_duration)
        mCloseButton = view.findViewById(R.id.close_button)
        replyToBeforeSendingView = view.findViewById(R.id.reply_to_before_sending_view_id)
        micIcon = view.findViewById(R.id.reply_audio_thumbnail)
    }

    /**
     * bodyPlainText is shown as the duration for audio and as the body text for every other type,
     * so callers pass whichever the type needs.
     */
    fun setContent(
        msgType: ReplyUiUtil.MessageType?,
        header: String?,
        bodyPlainText: String?,
        replyHeader: MessageHeader,
        cancelClickListener: View.OnClickListener?
    ) {
        mHeaderText?.text = header
        // header must be non-null despite its type, because the !! conversion throws otherwise.
        ReplyUiUtil.addForwardedIcon(
            header!!,
            mHeaderText!!,replyToBeforeSendingView!!.resources)

        // A null msgType falls through to the else branch and is shown as plain text.
        when (msgType) {
            ReplyUiUtil.MessageType.Audio -> {
                // Only container visibility changes here. The thumbnail and gif views keep their
                // last state, but they sit inside the hidden image container.
                mBodyText?.visibility = View.GONE
                mAudioContainer?.visibility = View.VISIBLE
                mAudioDuration?.text = bodyPlainText
                mImageContainer?.visibility = View.GONE
            }
            // Photo, Gif and Video all show a static thumbnail with the gif view hidden. The image
            // is fetched by replyHeader.originalMessageId rather than a URL, with
            // ImageCache.stubMsgInBitmap passed alongside.
            ReplyUiUtil.MessageType.Photo, ReplyUiUtil.MessageType.Gif,ReplyUiUtil.MessageType.Video -> {
                mBodyText?.visibility = View.VISIBLE
                mBodyText?.text = bodyPlainText
                mAudioContainer?.visibility = View.GONE
                mImageContainer?.visibility = VISIBLE
                thumbnailView?.visibility= VISIBLE
                gifMessageView?.visibility = GONE
                ImageCache.getInstance().getImageForReplyTo(replyHeader.originalMessageId, thumbnailView, ImageCache.stubMsgInBitmap)
            }
            else -> {
                mBodyText?.visibility = View.VISIBLE
                mBodyText?.text = bodyPlainText
                mAudioContainer?.visibility = View.GONE
                mImageContainer?.visibility = View.GONE
            }
        }
        // With a null listener, setOnClickListener is skipped, so the close button keeps any
        // listener set on an earlier call.
        if (cancelClickListener != null) {
            mCloseButton?.setOnClickListener(cancelClickListener)
        }

        // The dark theme gives the 0xff79848b background with white text and icon. The light theme
        // gives a white background with fixed dark text and icon tint.
        if(ThemeUtils.isDarkThemeSelected()) {
            replyToBeforeSendingView?.setBackgroundColor(0xff79848b.toInt())
            mHeaderText?.setTextColor(Color.WHITE)
            mAudioDuration?.setTextColor(Color.WHITE)
            mBodyText?.setTextColor(Color.WHITE)
            micIcon?.setColorFilter(0xffffffff.toInt())
        }else{
            replyToBeforeSendingView?.setBackgroundColor(resources.getColor(android.R.color.white))
            mHeaderText?.setTextColor(0xff000003.toInt())
            mAudioDuration?.setTextColor(0xff666666.toInt())
            mBodyText?.setTextColor(0xff666666.toInt())
            micIcon?.setColorFilter(0xff666666.toInt())
        }
    }
}
