/*
 * Renders a chat summary row: the first line of the summary becomes a bold heading and each later
 * line follows as its own paragraph. Two flags control the footer and whether the text is
 * collapsed or expanded. Each property setter writes its value straight into the bound views, so
 * assigning the property is the only way to update them.
 */
package com.norvibex.lanvodex.ConversationDetailList.ViewHolders

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.norvibex.lanvodex.R

class ViewHolderChatSummary(view: View): ViewHolderBase(view) {
    val chatSummaryHeading: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.heading)
    val chatSummaryTextView: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.chat_summary_text)
    val thumbsUp: AppCompatImageView = view.findViewById<AppCompatImageView>(R.id.ic_thumbs_up)
    val thumbsDown: AppCompatImageView = view.findViewById<AppCompatImageView>(R.id.ic_thumbs_down)
    val showMore: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.show_more)
  /**
   * The text is rebuilt on every assignment. For example, "**Recap**\nA\nB" becomes a bold "Recap"
   * followed by "\n\nA\n\nB". An empty value gives one empty line, so only an empty heading is
   * shown.
   */
  var chatSummaryTextString: String = ""
     set(value) {
         field = value

         // Split the string by lines
         val lines = value.lines()

         // Get the first line as the heading
         val heading = lines.firstOrNull() ?: ""

         // Bold the heading
         val spannableHeading = heading.replace("\\*\\*".toRegex(), "").let {
             SpannableStringBuilder(it).apply {
                 // INCLUSIVE_EXCLUSIVE keeps text appended after the heading outside the span, so
                 // the later lines stay regular weight.
                 setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
             }
         }

         // Build the rest of the content
         val spannableContent = SpannableStringBuilder(spannableHeading)
         // Starting at index 1 skips the heading, and the two newlines before each later line
         // leave a blank line between paragraphs.
         for (i in 1 until lines.size) {
             spannableContent.append("\n") // Add a line break
             spannableContent.append("\n") // Add a line break
             spannableContent.append(lines[i])
         }

         // Set the spannable content to the TextView
         chatSummaryTextView.text = spannableContent
     }

  var isFooterVisible: Boolean = false
    set(value) {
        field = value
        // The show-more label and both thumbs icons always appear or disappear together.
        showMore.visibility = if (value) View.VISIBLE else View.GONE
        thumbsUp.visibility = if(value) View.VISIBLE else View.GONE
        thumbsDown.visibility = if(value) View.VISIBLE else View.GONE
    }

  /**
   * The initial false does not run this setter, so the collapsed limits apply only once the
   * property is assigned.
   */
  var isTextExpanded: Boolean = false
    set(value) {
        field = value
        val showMoreText = if(value) R.string.show_less else R.string.show_more
        showMore.setText(showMoreText)
        // When collapsed, the text is cut to three lines ending in an ellipsis; when expanded, the
        // limit is lifted and the ellipsis dropped.
        chatSummaryTextView.maxLines = if(value) Integer.MAX_VALUE else 3
        chatSummaryTextView.ellipsize = if(value) null else TextUtils.TruncateAt.END
        chatSummaryTextView.movementMethod = null
    }

    override fun getViewStubId(): Int {
        return R.id.cdl_chat_summary_stub
    }

}
