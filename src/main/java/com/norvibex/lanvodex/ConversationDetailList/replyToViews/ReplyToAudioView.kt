/*
 * Shows a compact preview of a replied-to audio message, with its header, duration and mic icon,
 * inside a FrameLayout. Every constructor runs init, which inflates the layout and caches the
 * child views. setReplyContent later fills those views, picks colors by reply origin and theme,
 * and attaches ReplyUiUtil's click handling for the replied-to message id.
 */
package com.norvibex.lanvodex.ConversationDetailList.replyToViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil

class ReplyToAudioView : FrameLayout {

    private var headerTextView: TextView? = null
    private var audioDurationTextView: TextView? = null
    private var replyToView: View? = null
    private var micIcon:ImageView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * attachToRoot is true, so the inflated views become children of this frame. The cached fields
     * stay null until this runs, and setReplyContent dereferences them with !!.
     */
    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.reply_to_audio_view, this, true)
        headerTextView = view.findViewById(R.id.reply_header)
        audioDurationTextView = view.findViewById(R.id.reply_audio_duration)
        replyToView = view.findViewById(R.id.reply_to_audio_view_id)
        micIcon = view.findViewById(R.id.reply_image_thumbnail)
    }

    fun setReplyContent(repliedToMessageId: String, header: String?,duration:String?, isDifferentUserReply:Boolean) {
        headerTextView!!.setText(header)
        // header must be non-null despite its nullable type, because the !! conversion throws on
        // null.
        ReplyUiUtil.addForwardedIcon(header!!, headerTextView!!, replyToView!!.resources)
        audioDurationTextView?.setText(duration)

        // Only a reply from a different user under the light theme gets the white background with
        // fixed dark text and icon tint. A same-user reply, or any reply in the dark theme, uses
        // the fixed 0xff79848b background with white text and icon.
        if (isDifferentUserReply && !ThemeUtils.isDarkThemeSelected()) {
            replyToView?.setBackgroundColor(resources.getColor(android.R.color.white))
            audioDurationTextView?.setTextColor(0xff666666.toInt())
            headerTextView?.setTextColor(0xff000003.toInt())
            micIcon?.setColorFilter(0xff666666.toInt())
        } else {
            replyToView?.setBackgroundColor(0xff79848b.toInt())
            audioDurationTextView?.setTextColor(0xffffffff.toInt())
            headerTextView?.setTextColor(0xffffffff.toInt())
            micIcon?.setColorFilter(0xffffffff.toInt())
        }

        // The whole reply container is the target of the click handling, keyed by
        // repliedToMessageId.
        ReplyUiUtil.repliedToMessageClickListener(replyToView, repliedToMessageId ,context)

    }

}
