/*
 * Renders a reply preview as a header and a body text inflated into this frame. setReplyContent
 * fills both texts and shows the view. It picks colors from the message direction and the theme,
 * then binds a click listener for the replied-to message id. clear empties the texts and hides the
 * view, so one instance can be refilled later.
 */
package com.norvibex.lanvodex.ConversationDetailList.replyToViews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil

class ReplyToTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val headerTextView: TextView
    private val bodyTextView: TextView
    private var replyToView: View? = null

    init {
        val inflater = LayoutInflater.from(context)
        // Passing true for attachToRoot adds the row directly under this FrameLayout, which is why
        // the later findViewById calls find its children.
        val view = inflater.inflate(R.layout.reply_to_text_row, this, true)
        headerTextView = view.findViewById(R.id.reply_header)
        bodyTextView = view.findViewById(R.id.reply_body)
        replyToView = findViewById(R.id.reply_to_text_view_id)
    }

    fun setReplyContent(
        header: String,
        body: String,
        isReceivedMessage: Boolean,
        repliedToMessageId: String,
    ) {
        headerTextView.text = header
        ReplyUiUtil.addForwardedIcon(header, headerTextView, replyToView?.resources!!)
        bodyTextView.text = body
        visibility = View.VISIBLE

        // Only a received message in a non-dark theme gets the white background; a sent message or
        // the dark theme falls to the else branch.
        if (isReceivedMessage && !ThemeUtils.isDarkThemeSelected()) {
            replyToView?.setBackgroundColor(resources.getColor(android.R.color.white))
            bodyTextView.setTextColor(0xFF666666.toInt())
            headerTextView.setTextColor(0xFF333333.toInt())
        } else {
            replyToView?.setBackgroundColor(0xFF79848B.toInt())
            bodyTextView.setTextColor(Color.WHITE)
            headerTextView.setTextColor(Color.WHITE)
        }

        ReplyUiUtil.repliedToMessageClickListener(replyToView, repliedToMessageId, context)
    }

    /**
     * Colors and the click listener stay as they are, and the next setReplyContent call overwrites
     * both.
     */
    fun clear() {
        headerTextView.text = ""
        bodyTextView.text = ""
        visibility = View.GONE
    }
}
