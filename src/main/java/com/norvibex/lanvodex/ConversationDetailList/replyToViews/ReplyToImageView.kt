/*
 * Shows the preview of a replied-to image message, with a header, an image type label and a
 * thumbnail, inside a ConstraintLayout. Every constructor routes to init, which inflates the
 * layout and caches the views. setReplyContent fills the text, loads the thumbnail through
 * ImageCache, picks colors by reply origin and theme as the audio variant does, and attaches
 * ReplyUiUtil's click handling for the replied-to message id.
 */
package com.norvibex.lanvodex.ConversationDetailList.replyToViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvibex.lanvodex.ConversationDetailList.GifMessageView
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil

class ReplyToImageView : ConstraintLayout {

    private var headerTextView: TextView? = null
    private var imageTypeTextView: TextView? = null
    private var thumbnailImageView: ImageView? = null
    private var thumbnailGifView:GifMessageView? = null
    private var replyToView: View? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.reply_to_image_view, this, true)
        headerTextView = view.findViewById(R.id.reply_header)
        imageTypeTextView = view.findViewById(R.id.reply_image_type)
        thumbnailImageView = view.findViewById(R.id.reply_image_thumbnail)
        thumbnailGifView  = view.findViewById(R.id.reply_gif_thumbnail)
        replyToView = view.findViewById(R.id.reply_to_image_view_id)
    }

    /**
     * header is non-null in this signature, so it reaches addForwardedIcon without a !!
     * conversion.
     */
    fun setReplyContent(repliedToMessageId: String, header: String, imageType: String?, thumbnailUrl: String?, isDifferentUserReply: Boolean) {
        headerTextView?.text = header
        imageTypeTextView?.text = imageType
        ReplyUiUtil.addForwardedIcon(header, headerTextView!!,
                replyToView!!.resources)
        // With a null thumbnailUrl, neither thumbnail view's visibility is touched, so they keep
        // the layout defaults or the state from an earlier call. Otherwise the gif view is hidden
        // and the static image is loaded using the URL as the key.
        thumbnailUrl?.let {
            thumbnailGifView?.visibility = View.GONE
            thumbnailImageView?.visibility = VISIBLE
            ImageCache.getInstance().getImageForReplyTo(it,thumbnailImageView, ImageCache.stubMsgInBitmap)
        }


        // A different user's reply under the light theme gets a white background with fixed dark
        // label and header colors. Any other case uses 0xff79848b with white text. No icon tint is
        // applied in this view.
        if (isDifferentUserReply && !ThemeUtils.isDarkThemeSelected()) {
            replyToView?.setBackgroundColor(resources.getColor(android.R.color.white))
            imageTypeTextView?.setTextColor(0xff666666.toInt())
            headerTextView?.setTextColor(0xff333333.toInt())
        } else {
            replyToView?.setBackgroundColor(0xff79848b.toInt())
            imageTypeTextView?.setTextColor(0xffffffff.toInt())
            headerTextView?.setTextColor(0xffffffff.toInt())
        }

        // The click handling is attached on every call, keyed by the current repliedToMessageId.
        ReplyUiUtil.repliedToMessageClickListener(replyToView, repliedToMessageId, context)

    }
}
