package com.norvibex.lanvodex.Adapters

import android.content.Context
import android.util.TypedValue
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norvibex.lanvodex.ConversationList.AvatarProfile
import com.norvibex.lanvodex.ConversationList.ConversationListRow
import com.norvibex.lanvodex.ConversationList.RowAvatar
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.BasicProfile

/**
 * Adapter that renders [ConversationListRow] instances into
 * `conversation_cell` rows of the conversation list.
 */
class ConversationListRowAdapter(context: Context)
    : ListAdapter<ConversationListRow, ConversationListRowAdapter.RowViewHolder>(DIFF) {

    // ── resolved resources ──────────────────────────────────────────────────────
    private val myNotesChatTitle: CharSequence
    private val starredChatsTitle: CharSequence
    private val unreadContentDescription: String
    private val primaryLight: Int
    private val primaryDark: Int
    private val secondaryLight: Int
    private val secondaryDark: Int
    private val interruptPriorityBadgeBg: Int
    private val interruptNormalBadgeBg: Int
    private val defaultBadgeBg: Int
    private val conversationBgNormalColor: Int
    private val conversationBgSelectedColor: Int
    private val textPreviewIcon: Int
    private val imagePreviewIcon: Int
    private val audioPreviewIcon: Int
    private val videoPreviewIcon: Int
    private val filesharePreviewIcon: Int
    private val unreadTextColor: Int
    private val unreadInterPriorColor: Int

    init {
        myNotesChatTitle = context.resources.getText(R.string.my_notes)
        starredChatsTitle = context.resources.getText(R.string.starred)
        unreadContentDescription = context.resources.getString(R.string.unread_messages)
        primaryLight = context.themeColor(R.attr.chatlistItemPrimaryTextColorUnread)
        primaryDark = context.themeColor(R.attr.chatlistItemPrimaryTextColor)
        secondaryLight = context.themeColor(R.attr.chatlistItemSecondaryTextColorUnread)
        secondaryDark = context.themeColor(R.attr.chatlistItemSecondaryTextColor)
        interruptPriorityBadgeBg = context.themeResource(R.attr.chatlistInterruptPriorityIconBg)
        interruptNormalBadgeBg = context.themeResource(R.attr.chatlistInterruptNormalIconBg)
        defaultBadgeBg = context.themeResource(R.attr.chatlistNormalIconBg)
        conversationBgNormalColor = context.themeColor(R.attr.chatlistConversationBgColorNormal)
        conversationBgSelectedColor = context.themeColor(R.attr.chatlistConversationBgColorSelected)
        textPreviewIcon = context.themeResource(R.attr.chatListTextMessagePreviewIcon)
        imagePreviewIcon = context.themeResource(R.attr.chatListImageMessagePreviewIcon)
        audioPreviewIcon = context.themeResource(R.attr.chatListAudioMessagePreviewIcon)
        videoPreviewIcon = context.themeResource(R.attr.chatListVideoMessagePreviewIcon)
        filesharePreviewIcon = context.themeResource(R.attr.chatListFileshareMessagePreviewIcon)
        unreadTextColor = context.resources.getColor(android.R.color.white)
        unreadInterPriorColor = context.resources.getColor(R.color.lanvodex_green)
    }

    /** Set externally; wired into each ViewHolder's itemView OnCreateContextMenuListener. */
    var contextMenuListener: View.OnCreateContextMenuListener? = null

    // ── click wiring ────────────────────────────────────────────────────────────
    interface OnRowClickListener {
        fun onRowClick(row: ConversationListRow)
    }
    var onRowClick: OnRowClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.conversation_cell, parent, false)
        return RowViewHolder(view)
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val row = getItem(position)
        holder.row = row

        // Subject + plain preview, with note-to-self / favorites overrides.
        holder.subject.text = when {
            row.isNoteToSelf -> myNotesChatTitle
            row.isFavorites -> starredChatsTitle
            else -> row.subject
        }
        Utils.setTextForMessageTextViews(holder.preview, row.preview)

        holder.timestamp.text = row.timestampText

        if (row.unreadCount > 0) {
            holder.unReadCount.visibility = View.VISIBLE
            holder.unReadCount.text = row.unreadCount.toString()
            holder.container.contentDescription =
                String.format(unreadContentDescription, row.unreadCount)
            holder.subject.setTextColor(primaryLight)
            holder.preview.setTextColor(secondaryLight)
        } else {
            holder.unReadCount.visibility = View.GONE
            holder.container.contentDescription = ""
            holder.subject.setTextColor(primaryDark)
            holder.preview.setTextColor(secondaryDark)
        }

        // Interrupt badge.
        when (row.interruptBadge) {
            ConversationListRow.InterruptBadge.PRIORITY -> {
                holder.unReadCount.setBackgroundResource(interruptPriorityBadgeBg)
                holder.unReadCount.setTextColor(unreadInterPriorColor)
            }
            ConversationListRow.InterruptBadge.NORMAL -> {
                holder.unReadCount.setBackgroundResource(interruptNormalBadgeBg)
                holder.unReadCount.setTextColor(unreadTextColor)
            }
            ConversationListRow.InterruptBadge.NONE -> {
                holder.unReadCount.setBackgroundResource(defaultBadgeBg)
                holder.unReadCount.setTextColor(unreadTextColor)
            }
        }

        // Preview content icon + broadcast subject icon.
        holder.preview.setCompoundDrawablesWithIntrinsicBounds(
            previewIcon(row.previewContentType), 0, 0, 0,
        )
        holder.subject.setCompoundDrawablesWithIntrinsicBounds(
            if (row.isBroadcast) R.drawable.ic_broadcast else 0, 0, 0, 0,
        )

        // Live-voxing wave animation.
        if (row.isLiveVoxing) {
            holder.waveAnimationView.startAnimation()
        } else {
            holder.waveAnimationView.stopAnimation()
        }

        // Selection state + container background + checkmark.
        if (row.isSelected) {
            holder.threadImageContainer.visibility = View.INVISIBLE
            holder.container.setBackgroundColor(conversationBgSelectedColor)
            holder.checkmark.visibility = View.VISIBLE
            bindAvatarOverlay(holder, interrupt = false, privateChat = false)
        } else {
            holder.threadImageContainer.visibility = View.VISIBLE
            holder.container.setBackgroundColor(conversationBgNormalColor)
            holder.checkmark.visibility = View.INVISIBLE
            bindAvatarOverlay(
                holder,
                interrupt = row.interruptBadge != ConversationListRow.InterruptBadge.NONE,
                privateChat = row.isPrivate,
            )
            bindAvatar(holder, row)
        }
    }

    private fun bindAvatar(holder: RowViewHolder, row: ConversationListRow) {
        val avatar = row.avatar
        if (avatar is RowAvatar.Multi) {
            // Fill every slot; slots without a participant get the stub image.
            holder.images.forEachIndexed { index, imageView ->
                val participant = avatar.participants.getOrNull(index)
                if (participant != null) {
                    ImageCache.getInstance().getProfileImage(participant.toBasicProfile(), imageView)
                    imageView.setLetter(participant.displayName)
                } else {
                    imageView.setImageBitmap(ImageCache.stubProfileBitmap)
                    imageView.setLetter(null)
                }
                imageView.visibility = View.VISIBLE
            }
            return
        }

        val mainImage = holder.images[0]
        for (slot in 1 until holder.images.size) {
            holder.images[slot].visibility = View.GONE
        }

        when (avatar) {
            RowAvatar.Favorites -> mainImage.setImageResource(R.drawable.fav_icon)
            is RowAvatar.SingleHotline -> {
                ImageCache.getInstance().cancelDownloadForImageView(mainImage)
                mainImage.setLetter(avatar.letter)
                ImageCache.getInstance().getProfileImage(avatar.peer?.toBasicProfile(), mainImage)
            }
            is RowAvatar.SinglePrivate -> {
                ImageCache.getInstance().cancelDownloadForImageView(mainImage)
                mainImage.setLetter(avatar.letter)
            }
            RowAvatar.SingleNone -> Unit
            // Multi is handled by the early-return branch above; this arm only
            // keeps the `when` exhaustive.
            is RowAvatar.Multi -> Unit
        }
    }

    /**
     * Shows the private / interrupt chat icons and the matching overlay
     * ring around the thread image for the row's chat type.
     */
    private fun bindAvatarOverlay(holder: RowViewHolder, interrupt: Boolean, privateChat: Boolean) {
        when {
            privateChat && interrupt -> {
                holder.privateChatIcon.visibility = View.VISIBLE
                holder.interruptChatIcon.visibility = View.VISIBLE
                holder.threadImageOverlay.visibility = View.VISIBLE
                holder.threadImageOverlay.setBackgroundResource(R.drawable.chattype_both)
            }
            privateChat -> {
                holder.privateChatIcon.visibility = View.VISIBLE
                holder.interruptChatIcon.visibility = View.GONE
                holder.threadImageOverlay.visibility = View.VISIBLE
                holder.threadImageOverlay.setBackgroundResource(R.drawable.bg_circle_border_yellow)
            }
            interrupt -> {
                holder.privateChatIcon.visibility = View.GONE
                holder.interruptChatIcon.visibility = View.VISIBLE
                holder.threadImageOverlay.visibility = View.VISIBLE
                holder.threadImageOverlay.setBackgroundResource(R.drawable.bg_circle_border_green5)
            }
            else -> {
                holder.privateChatIcon.visibility = View.GONE
                holder.interruptChatIcon.visibility = View.GONE
                holder.threadImageOverlay.visibility = View.GONE
            }
        }
    }

    /** Maps a preview content type to its themed icon, or 0 for none. */
    private fun previewIcon(types: MessageHeader.CONTENT_TYPES?): Int = when (types) {
        MessageHeader.CONTENT_TYPES.AUDIO,
        MessageHeader.CONTENT_TYPES.AUDIO_UPDATE -> audioPreviewIcon
        MessageHeader.CONTENT_TYPES.VIDEO -> videoPreviewIcon
        MessageHeader.CONTENT_TYPES.TEXT,
        MessageHeader.CONTENT_TYPES.TEAMS_CHANGED -> textPreviewIcon
        MessageHeader.CONTENT_TYPES.FILE_SHARE -> filesharePreviewIcon
        MessageHeader.CONTENT_TYPES.IMAGE -> imagePreviewIcon
        else -> 0
    }

    private fun AvatarProfile.toBasicProfile(): BasicProfile {
        val profile = BasicProfile()
        profile.userId = this.userId
        profile.imageUrl = this.imageUrl
        profile.profilePictureTimestamp = this.profilePictureTimestamp
        return profile
    }

    inner class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: View = view.findViewById(R.id.clc_container)
        val waveAnimationView: WaveAnimationView = view.findViewById(R.id.clc_wave_animation_view)
        val subject: TextView = view.findViewById(R.id.clc_subject)
        val unReadCount: TextView = view.findViewById(R.id.clc_unreadCount)
        val timestamp: TextView = view.findViewById(R.id.clc_timestamp)
        val preview: TextView = view.findViewById(R.id.clc_preview)
        val privateChatIcon: ImageView = view.findViewById(R.id.clc_privateChatIcon)
        val interruptChatIcon: ImageView = view.findViewById(R.id.clc_wtmChatIcon)
        val checkmark: ImageView = view.findViewById(R.id.clc_checkmark)
        val images: List<LetterImageView> = listOf(
            view.findViewById(R.id.clc_threadImage),
            view.findViewById(R.id.clc_threadImage2),
            view.findViewById(R.id.clc_threadImage3),
        )
        val threadImageOverlay: FrameLayout = view.findViewById(R.id.clc_threadImage_overlay)
        val threadImageContainer: FrameLayout = view.findViewById(R.id.clc_threadImage_container)

        var row: ConversationListRow? = null

        init {
            itemView.setOnClickListener {
                val r = row ?: return@setOnClickListener
                onRowClick?.onRowClick(r)
            }
            itemView.setOnCreateContextMenuListener { menu, v, _ ->
                val r = row ?: return@setOnCreateContextMenuListener
                contextMenuListener?.onCreateContextMenu(menu, v, RowMenuInfo(r))
            }
        }
    }

    /**
     * Context menu info that carries the row the menu was opened on.
     */
    class RowMenuInfo(val row: ConversationListRow) : ContextMenu.ContextMenuInfo

    private companion object {
        val DIFF: DiffUtil.ItemCallback<ConversationListRow> =
            object : DiffUtil.ItemCallback<ConversationListRow>() {
                override fun areItemsTheSame(
                    oldItem: ConversationListRow,
                    newItem: ConversationListRow,
                ): Boolean = oldItem.threadId == newItem.threadId

                override fun areContentsTheSame(
                    oldItem: ConversationListRow,
                    newItem: ConversationListRow,
                ): Boolean = oldItem == newItem
            }
    }
}

private fun Context.themeColor(attr: Int): Int {
    val tv = TypedValue()
    theme.resolveAttribute(attr, tv, true)
    return resources.getColor(tv.resourceId)
}

private fun Context.themeResource(attr: Int): Int {
    val tv = TypedValue()
    theme.resolveAttribute(attr, tv, true)
    return tv.resourceId
}
