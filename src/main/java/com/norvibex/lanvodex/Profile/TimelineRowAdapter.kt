/*
 * Shows timeline rows in a RecyclerView through ListAdapter, which diffs each submitted list by
 * message id and row equality. Each row's cellType serves as its view type, choosing a holder
 * class over one shared layout. Binding runs in two passes: a common pass for the tag, likes,
 * star, timestamp and more button, then a per-type pass. Listener wiring and media setup all go
 * through a ConversationDetailCellUIController, which must be set with setUIController before
 * binding does anything.
 */
package com.norvibex.lanvodex.Profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCellUIController
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineAudioViewHolder
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineBaseViewHolder
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineFileViewHolder
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineGiphyViewHolder
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineImageViewHolder
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineTextViewHolder
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineVideoViewHolder
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils

/**
 * RecyclerView adapter for a timeline thread, backed by a list of TimelineMessageRow.
 *
 * It reuses ConversationDetailCellUIController for:
 * - click listeners, audio playback, seekbar wiring and audio/video/file setup
 */
class TimelineRowAdapter(
    private val context: Context,
    private val threadId: String
) : ListAdapter<TimelineMessageRow, TimelineBaseViewHolder>(DIFF) {

    /**
     * Null until setUIController is called; while it is null, onBindViewHolder returns without
     * binding anything.
     */
    private var uiController: ConversationDetailCellUIController? = null

    fun setUIController(uiController: ConversationDetailCellUIController?) {
        this.uiController = uiController
    }

    /**
     * Submit rows and then scroll to top if the user was already at the top.
     */
    fun submitRows(recyclerView: RecyclerView, rows: List<TimelineMessageRow>) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        // Elvis binds tighter than <=, so this reads (position ?: 0) <= 0. A missing
        // LinearLayoutManager, NO_POSITION (-1) or position 0 all count as at the top, while
        // position 3 does not.
        val wasAtTop = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0 <= 0
        // The scroll runs in the commit callback, after the diff has been applied, so rows
        // inserted above position 0 come into view instead of pushing the list down.
        submitList(rows) {
            if (wasAtTop) {
                recyclerView.scrollToPosition(0)
            }
        }
    }

    /**
     * View types are the mapper's cell types, so a holder created for one type is only ever bound
     * to rows of that same type. This is what makes the casts in onBindViewHolder hold.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).cellType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineBaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.timeline_cell, parent, false)
        // Every type inflates the same timeline_cell layout, and the holder subclass chosen here
        // must match the same number's case in onBindViewHolder.
        return when (viewType) {
            3 -> TimelineAudioViewHolder(view)
            4 -> TimelineTextViewHolder(view)
            5 -> TimelineImageViewHolder(view)
            9 -> TimelineVideoViewHolder(view)
            7 -> TimelineFileViewHolder(view)
            11 -> TimelineGiphyViewHolder(view)
            else -> TimelineBaseViewHolder(view) // empty and unknown types
        }
    }

    override fun onBindViewHolder(holder: TimelineBaseViewHolder, position: Int) {
        val row = getItem(position)
        val controller = uiController ?: return

        // Common base setup
        bindBaseType(holder, row, controller)

        // Per-type setup
        holder.setCellType(row.cellType)
        // Each case casts to the holder class that onCreateViewHolder built for the same number,
        // so adding a type means adding it in both places.
        when (row.cellType) {
            3 ->
                bindAudioType(holder as TimelineAudioViewHolder, row, controller)
            4 ->
                bindTextType(holder as TimelineTextViewHolder, row)
            5 ->
                bindImageType(holder as TimelineImageViewHolder, row, controller)
            9 ->
                bindVideoType(holder as TimelineVideoViewHolder, row, controller)
            7 ->
                bindFileType(holder as TimelineFileViewHolder, row, controller)
            11 ->
                bindGiphyType(holder as TimelineGiphyViewHolder, row, controller)
            else ->
                bindUnknownType(holder, row)
        }
    }

    /**
     * Runs for every row before the per-type binder. Registering itemView, likeLayout, moreButton
     * and timestamp with the controller lets its shared listeners find the holder from the clicked
     * view.
     */
    private fun bindBaseType(
        holder: TimelineBaseViewHolder,
        row: TimelineMessageRow,
        controller: ConversationDetailCellUIController
    ) {
        // Tag the cell with its message id.
        holder.itemView.tag = row.messageId

        // Let controller map view -> holder.
        controller.setViewHolder(holder.itemView, holder)
        controller.setViewHolder(holder.likeLayout, holder)
        controller.setViewHolder(holder.moreButton, holder)
        controller.setViewHolder(holder.timestamp, holder)

        holder.messageId = row.messageId
        // This is the user's own timeline id; the image and giphy binders overwrite it afterwards
        // with the adapter's threadId.
        holder.threadId = Utils.getMyTimelineThreadId()

        // A hidden row hides the more button, star and like area, then returns, so its timestamp
        // text and click listeners are not set here.
        if (row.isHidden) {
            holder.moreButton.visibility = View.INVISIBLE
            holder.likeLayout.visibility = View.GONE
            holder.favStar.visibility = View.GONE
            return
        }

        // Likes are refreshed from the row's header when present.
        holder.likeLayout.visibility = View.VISIBLE
        // Skipped when the row carries no header, which leaves the like views as they were.
        row.header?.let { header ->
            controller.refreshTimelineLikes(header, holder)
        }

        holder.favStar.visibility = if (row.isFavorite) View.VISIBLE else View.GONE
        holder.timestamp.text = row.timestampText
        holder.moreButton.visibility = View.VISIBLE

        // Like clicks are wired only when the adapter's thread is not the user's own timeline.
        if (!Utils.isMyTimeline(threadId)) {
            holder.likeLayout.setOnClickListener(controller.getLikeOnClickListener())
        }

        holder.moreButton.setOnClickListener(controller.getMoreClickListener())
    }

    private fun bindTextType(holder: TimelineTextViewHolder, row: TimelineMessageRow) {
        // Hidden text rows show the recall string in place of the body.
        if (row.isHidden) {
            holder.body.text = context.getString(R.string.message_recall)
        } else {
            holder.body.text = row.body
        }
    }

    private fun bindAudioType(
        holder: TimelineAudioViewHolder,
        row: TimelineMessageRow,
        controller: ConversationDetailCellUIController
    ) {
        // Without a header, the audio cell is left unset, because setupAudioMessage takes the
        // header.
        val header = row.header ?: return
        // Thumb and progress drawables are loaded fresh on each bind, before the controller sets
        // up the audio state.
        setAudioHolderViews(holder)
        controller.setViewHolder(holder.seekBar, holder)
        controller.setViewHolder(holder.playButton, holder)
        controller.setViewHolder(holder.bubble, holder)

        controller.setupAudioMessage(header, holder, row.downloadStatus, true)
        controller.setMessageBubbleState(row.messageId, holder.bubble)

        holder.seekBar.setOnSeekBarChangeListener(controller.seekBarOnChangeListener)
        holder.seekBar.setOnTouchListener(controller.seekBarOnTouchListener)
        // The play button and the bubble both toggle playback through the same controller
        // listener.
        holder.playButton.setOnClickListener(controller.getPlayPauseMessageOnClickListener())
        holder.bubble.setOnClickListener(controller.getPlayPauseMessageOnClickListener())
    }

    private fun bindImageType(
        holder: TimelineImageViewHolder,
        row: TimelineMessageRow,
        controller: ConversationDetailCellUIController
    ) {
        // The click target is registered with the controller. The bitmap is fetched by
        // originalMessageId with the outgoing stub shown meanwhile, while imageId keeps the row's
        // own messageId.
        controller.setViewHolder(holder.imageView, holder)
        holder.imageId = row.messageId
        holder.threadId = threadId

        // Image is looked up by the original message id.
        ImageCache.getInstance().getImage(
            row.originalMessageId,
            holder.imageView,
            ImageCache.stubMsgOutBitmap
        )
        holder.imageView.setOnClickListener(controller.getImageBodyOnClickListener())
    }

    private fun bindVideoType(
        holder: TimelineVideoViewHolder,
        row: TimelineMessageRow,
        controller: ConversationDetailCellUIController
    ) {
        val header = row.header ?: return
        controller.setupVideoMessage(header, holder)
        // The recycled video view is reset before the new header is applied to it.
        holder.videoMessageView.resetState()
        holder.videoMessageView.setMessageInfo(header, false)
    }

    private fun bindGiphyType(
        holder: TimelineGiphyViewHolder,
        row: TimelineMessageRow,
        controller: ConversationDetailCellUIController
    ) {
        val header = row.header ?: return
        controller.setViewHolder(holder.bubble, holder)
        holder.imageId = row.messageId
        holder.threadId = threadId
        // The gif is loaded from the header with the outgoing stub drawable as placeholder, and
        // bubble clicks go to the controller's giphy listener.
        holder.gifMessageView.load(header, ImageCache.stubMsgOutDrawable, false)
        holder.bubble.setOnClickListener(controller.giphyImageClickListener)
    }

    private fun bindFileType(
        holder: TimelineFileViewHolder,
        row: TimelineMessageRow,
        controller: ConversationDetailCellUIController
    ) {
        val header = row.header ?: return
        controller.setupFileShareMessage(header, holder, true)
        // Only the file name gets the file share click listener.
        holder.fileName.setOnClickListener(controller.getFileShareClickListener())
    }

    /**
     * Handles CELL_TYPE_EMPTY and any type without its own case; the row's content is ignored and
     * the cell is collapsed.
     */
    private fun bindUnknownType(holder: TimelineBaseViewHolder, row: TimelineMessageRow) {
        hideViewHolder(holder)
    }

    private fun setAudioHolderViews(holder: TimelineAudioViewHolder) {
        holder.playingThumb = ContextCompat.getDrawable(context, R.drawable.bubble_icon_handle)
        holder.standardThumb = ContextCompat.getDrawable(context, R.drawable.bubble_icon_handle)
        holder.unreadThumb = ContextCompat.getDrawable(context, R.drawable.bubble_icon_handle)
        holder.playingProgressDrawable = ContextCompat.getDrawable(context, R.drawable.seekbar_holo_drawable_gray_white)
        holder.standardProgressDrawable = ContextCompat.getDrawable(context, R.drawable.seekbar_holo_drawable_lightgray)
        holder.unreadProgressDrawable = ContextCompat.getDrawable(context, R.drawable.seekbar_holo_drawable_gray_orange)
    }

    private fun hideViewHolder(holder: TimelineBaseViewHolder) {
        // The cast holds because RecyclerView gives its children RecyclerView.LayoutParams. Zero
        // height and margins plus GONE make the item take no space. Only empty-type holders reach
        // this code, so the collapsed params are never reused for a visible type.
        val params = holder.itemView.layoutParams as RecyclerView.LayoutParams
        params.height = 0
        params.setMargins(0, 0, 0, 0)
        holder.itemView.visibility = View.GONE
    }

    private companion object {
        val logger = RVLog("TimelineRowAdapter")

        /**
         * Items match by messageId and count as unchanged when oldItem == newItem, so
         * TimelineMessageRow's equals decides when a cell is rebound.
         */
        val DIFF = object : DiffUtil.ItemCallback<TimelineMessageRow>() {
            override fun areItemsTheSame(
                oldItem: TimelineMessageRow,
                newItem: TimelineMessageRow
            ): Boolean = oldItem.messageId == newItem.messageId

            override fun areContentsTheSame(
                oldItem: TimelineMessageRow,
                newItem: TimelineMessageRow
            ): Boolean = oldItem == newItem
        }
    }
}
