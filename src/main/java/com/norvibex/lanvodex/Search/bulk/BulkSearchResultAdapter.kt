/*
 * Feeds a RecyclerView with search results split into a chats section followed by a messages
 * section. Each section is kept as its own list of DataType rows, and getData concatenates them on
 * every read. Public setters and loader toggles replace or mutate one section, snapshot the
 * combined list beforehand, and let DiffUtil compute and dispatch the row changes. The DataType
 * tag doubles as the view type and picks one of five holder classes in onCreateViewHolder.
 * onBindViewHolder then fills chat, message, header and empty rows, drawing avatars through the
 * image cache and opening ConversationDetail on tap.
 */
package com.norvibex.lanvodex.Search.bulk

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail
import com.norvibex.lanvodex.ConversationList.AvatarProfile
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView
import com.norvibex.lanvodex.contacts.BasicProfile
import com.norvibex.lanvodex.databinding.BulkSearchResultRowChatBinding
import com.norvibex.lanvodex.databinding.BulkSearchResultRowEmptyBinding
import com.norvibex.lanvodex.databinding.BulkSearchResultRowHeaderBinding
import com.norvibex.lanvodex.databinding.BulkSearchResultRowLoaderBinding
import com.norvibex.lanvodex.databinding.BulkSearchResultRowMessageBinding

/**
 * The image cache defaults to the shared instance, but a different one can be passed in; every
 * avatar load and cancel in bindAvatar goes through it.
 */
class BulkSearchResultAdapter(
  private val imageCache: ImageCache = ImageCache.getInstance()
) :
  RecyclerView.Adapter<BulkSearchResultAdapter.ConversationListViewHolder>() {
  /**
   * Compares two snapshots of the combined list. Chats match by threadId, messages by messageId,
   * and headers and empty texts by string resource. A loader matches only another loader, and rows
   * of different kinds never match. Content equality uses data class equals, so any changed field
   * in the wrapped row makes DiffUtil rebind that row.
   */
  private class DiffCallback(private val oldList: List<DataType>, private val newList: List<DataType>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size
    override fun getNewListSize() = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      val old = oldList[oldItemPosition]
      val new = newList[newItemPosition]
      return if (old is DataType.Chat && new is DataType.Chat) {
        old.chat.threadId == new.chat.threadId
      } else if (old is DataType.Message && new is DataType.Message) {
        old.message.messageId == new.message.messageId
      } else if (old is DataType.Header && new is DataType.Header) {
        old.textId == new.textId
      } else if (old is DataType.EmptyText && new is DataType.EmptyText) {
        old.textId == new.textId
      } else {
        old is DataType.Loader && new is DataType.Loader
      }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      return oldList[oldItemPosition] == newList[newItemPosition]
    }
  }
  
  /**
   * One holder per row layout. Chat and Message expose the same view names but wrap different
   * bindings, so onBindViewHolder casts to the class matching the view type.
   */
  sealed class ConversationListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    data class Message(
      val binding: BulkSearchResultRowMessageBinding,
    ) : ConversationListViewHolder(binding.root) {
      val subject: TextView = binding.clcSubject
      val timestamp: TextView = binding.clcTimestamp
      val preview: TextView = binding.clcPreview
      val container: ConstraintLayout = binding.clcContainer
      val unreadCount: TextView = binding.clcUnreadCount
      val threadImage: LetterImageView = binding.clcThreadImage
      val threadImage2: LetterImageView = binding.clcThreadImage2
      val threadImage3: LetterImageView = binding.clcThreadImage3
    }
    
    data class Chat(
      val binding: BulkSearchResultRowChatBinding,
    ) : ConversationListViewHolder(binding.root){
      val subject: TextView = binding.clcSubject
      val timestamp: TextView = binding.clcTimestamp
      val preview: TextView = binding.clcPreview
      val container: ConstraintLayout = binding.clcContainer
      val unreadCount: TextView = binding.clcUnreadCount
      val threadImage: LetterImageView = binding.clcThreadImage
      val threadImage2: LetterImageView = binding.clcThreadImage2
      val threadImage3: LetterImageView = binding.clcThreadImage3
    }
    
    data class Header(
      val binding: BulkSearchResultRowHeaderBinding,
    ) : ConversationListViewHolder(binding.root)
    
    data class Empty(
      val binding: BulkSearchResultRowEmptyBinding,
    ) : ConversationListViewHolder(binding.root)
    
    data class Loader(
      private val binding: BulkSearchResultRowLoaderBinding,
    ) : ConversationListViewHolder(binding.root)
  }
  /**
   * itemId is the row's RecyclerView view type, not a stable id; getItemViewType returns it
   * directly and onCreateViewHolder switches on it.
   */
  sealed class DataType(val itemId: Int) {
    data class Header(@StringRes val textId: Int) : DataType(ITEM_TYPE_HEADER)
    data class EmptyText(@StringRes val textId: Int) : DataType(ITEM_TYPE_EMPTY)
    data class Message(val message: SearchRow.Message) : DataType(ITEM_TYPE_MESSAGE)
    data class Chat(val chat: SearchRow.Chat) : DataType(ITEM_TYPE_CHAT)
    /**
     * A single object, so the contains check in toggleLoaderInternal keeps at most one loader per
     * section, and both sections can hold it at once.
     */
    data object Loader : DataType(ITEM_TYPE_LOADER)
  }

  companion object {
    /**
     * These values must stay distinct; any view type outside them makes onCreateViewHolder throw.
     */
    private const val ITEM_TYPE_CHAT = 1
    private const val ITEM_TYPE_MESSAGE = 2
    private const val ITEM_TYPE_HEADER = 3
    private const val ITEM_TYPE_EMPTY = 4
    private const val ITEM_TYPE_LOADER = 5
  }

  /**
   * Rows of the chats section, always placed before messages. setChats and clearItems replace this
   * list, while the loader toggle and setChatsText mutate it in place.
   */
  private var chats: MutableList<DataType> = mutableListOf()
  private var messages: MutableList<DataType> = mutableListOf()
  /**
   * Builds a new combined list on each call, so a snapshot taken before a section is mutated in
   * place still holds the old rows for the diff. Example: chats [Header, Chat a, Loader] and
   * messages [Header] give four rows, with the chats loader at position 2.
   */
  private fun getData() = chats + messages

  /**
   * Inflates without attaching to the parent, because RecyclerView attaches the row itself.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationListViewHolder {
    val layoutInflater = LayoutInflater.from(parent.context)
    return when (viewType) {
      ITEM_TYPE_CHAT -> {
        with(BulkSearchResultRowChatBinding.inflate(layoutInflater, parent, false)) {
          ConversationListViewHolder.Chat(this)
        }
      }

      ITEM_TYPE_MESSAGE -> {
        with(BulkSearchResultRowMessageBinding.inflate(layoutInflater, parent, false)) {
          ConversationListViewHolder.Message(this)
        }
      }

      ITEM_TYPE_HEADER -> {
        with(BulkSearchResultRowHeaderBinding.inflate(layoutInflater, parent, false)) {
          ConversationListViewHolder.Header(this)
        }
      }

      ITEM_TYPE_EMPTY -> {
        with(BulkSearchResultRowEmptyBinding.inflate(layoutInflater, parent, false)) {
          ConversationListViewHolder.Empty(this)
        }
      }

      ITEM_TYPE_LOADER -> {
        with(BulkSearchResultRowLoaderBinding.inflate(layoutInflater, parent, false)) {
          ConversationListViewHolder.Loader(this)
        }
      }

      else -> throw IllegalArgumentException("Invalid view type")
    }
  }

  override fun getItemCount(): Int {
    return getData().size
  }

  override fun getItemViewType(position: Int): Int {
    return getData()[position].itemId
  }

  /**
   * Loader rows have no branch because their layout takes no data. The click listener set in each
   * row binder replaces the listener from the holder's previous row, so a recycled row opens its
   * current target.
   */
  override fun onBindViewHolder(holder: ConversationListViewHolder, position: Int) {
    when (getItemViewType(position)) {
      ITEM_TYPE_CHAT -> bindChatRow(
        holder = holder as ConversationListViewHolder.Chat,
        row = (getData()[position] as DataType.Chat).chat,
      )

      ITEM_TYPE_MESSAGE -> bindMessageRow(
        holder = holder as ConversationListViewHolder.Message,
        row = (getData()[position] as DataType.Message).message,
      )

      ITEM_TYPE_HEADER -> bindHeaderRow(
        holder = holder as ConversationListViewHolder.Header,
        row = getData()[position] as DataType.Header,
      )

      ITEM_TYPE_EMPTY -> bindEmptyRow(
        holder = holder as ConversationListViewHolder.Empty,
        row = getData()[position] as DataType.EmptyText,
      )
    }
  }

  private fun bindChatRow(holder: ConversationListViewHolder.Chat, row: SearchRow.Chat) {
    holder.subject.text = row.subject

    holder.preview.text = row.preview
    holder.unreadCount.text = row.unreadCount.toString()
    // Text is set even for zero but hidden in that case; for example, 3 shows "3" and 0 hides the
    // badge.
    holder.unreadCount.visibility = if (row.unreadCount > 0) View.VISIBLE else View.GONE
    // A null timestampText hides the view, and a later non-null value shows it again, which
    // matters because holders are recycled.
    holder.timestamp.apply {
      row.timestampText?.let {
        text = it
        visibility = View.VISIBLE
      } ?: run {
        visibility = View.GONE
      }
    }
    bindAvatar(listOf(holder.threadImage, holder.threadImage2, holder.threadImage3), row.avatar)
    
    holder.itemView.setOnClickListener { navigateToChat(it.context, row.threadId) }
  }

  private fun bindMessageRow(holder: ConversationListViewHolder.Message, row: SearchRow.Message) {
    holder.subject.text = row.senderName

    holder.preview.text = row.body
    // Message rows never show an unread badge.
    holder.unreadCount.visibility = View.GONE
    holder.timestamp.text = row.timestampText
    bindAvatar(listOf(holder.threadImage, holder.threadImage2, holder.threadImage3), row.avatar)
    
    holder.itemView.setOnClickListener { navigateToMessage(it.context, row.threadId, row.messageId) }
  }
  
  /**
   * Fills up to three image views from one avatar description. None hides all of them. Multi shows
   * all three, loading one participant per view and putting a stub with no letter in the views
   * left over. Every other kind shows only the first view.
   */
  private fun bindAvatar(
    images: List<LetterImageView>,
    avatar: SearchAvatar,
  ) {
    if (avatar == SearchAvatar.None) {
      images.forEach {
        imageCache.cancelDownloadForImageView(it)
        it.visibility = View.GONE
      }
      return
    }
    when (avatar) {
      is SearchAvatar.Multi -> {
        // Example: two participants fill views 0 and 1 with their profiles and letters, and view 2
        // gets the stub bitmap.
        images.forEachIndexed { i, image ->
          avatar.participants.getOrNull(i)?.run {
            imageCache.getProfileImage(this.toBasicProfile(), image)
            image.setLetter(this.displayName)
          } ?: run {
            image.setImageBitmap(ImageCache.stubProfileBitmap)
            image.setLetter(null)
          }
          image.visibility = View.VISIBLE
        }
      }
      
      else -> {
        val image = images[0]
        image.visibility = View.VISIBLE
        // Hides views 1 and 2, which a Multi avatar bound earlier to this holder may have left
        // visible.
        for (i in 1..<images.size) images[i].visibility = View.GONE
        when (avatar) {
          SearchAvatar.Favorites -> {
            // The cancel comes first because a recycled holder may have had a profile image
            // requested for another row.
            imageCache.cancelDownloadForImageView(image)
            image.setLetter(null)
            image.setImageResource(R.drawable.fav_icon)
          }
  
          is SearchAvatar.SingleHotline -> {
            imageCache.cancelDownloadForImageView(image)
            image.setLetter(avatar.letter)
            imageCache.getProfileImage(avatar.peer?.toBasicProfile(), image)
          }
  
          SearchAvatar.SinglePlain -> {
            imageCache.cancelDownloadForImageView(image)
            image.setImageBitmap(ImageCache.stubProfileBitmap)
            image.setLetter(null)
          }
          // Already handled above, so these branches do nothing.
          SearchAvatar.None -> Unit
          is SearchAvatar.Multi -> Unit
        }
      }
    }
  }
  
  /**
   * Copies only the user id, image URL and picture timestamp into a fresh BasicProfile, which is
   * what gets passed to the image cache here.
   */
  private fun AvatarProfile.toBasicProfile(): BasicProfile =
    BasicProfile().apply {
      userId = this@toBasicProfile.userId
      imageUrl = this@toBasicProfile.imageUrl
      profilePictureTimestamp = this@toBasicProfile.profilePictureTimestamp
    }
  
  private fun navigateToChat(
    context: android.content.Context,
    threadId: String?
  ) {
    // With FLAG_ACTIVITY_CLEAR_TOP, if ConversationDetail already exists in the task, the
    // activities above it are cleared instead of another copy being stacked on top. threadId may
    // be null for chat rows.
    val intent = Intent(context, ConversationDetail::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("thread_id", threadId)
    }
    context.startActivity(intent)
  }
  
  private fun navigateToMessage(
    context: android.content.Context,
    threadId: String,
    messageId: String
  ) {
    val intent = Intent(context, ConversationDetail::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("thread_id", threadId)
      // scroll_message_id is the only difference from navigateToChat; the receiving activity must
      // read both extras under these exact keys.
      putExtra("scroll_message_id", messageId)
    }
    context.startActivity(intent)
  }

  private fun bindEmptyRow(holder: ConversationListViewHolder.Empty, row: DataType.EmptyText) {
    with(holder.binding) {
      // Visibility is set on every bind rather than left to the inflated layout.
      textview.apply {
        setText(row.textId)
        visibility = View.VISIBLE
      }
      root.visibility = View.VISIBLE
    }
  }
  
  private fun bindHeaderRow(holder: ConversationListViewHolder.Header, row: DataType.Header) {
    with(holder.binding) {
      textview.apply {
        setText(row.textId)
      }
    }
  }
  
  /**
   * dispatchUpdatesTo expects the adapter to already report the new data. Every caller therefore
   * captures oldList first and assigns or mutates its section before calling this. The diff runs
   * synchronously on the calling thread.
   */
  private fun dispatchUpdates(oldList: List<DataType>, newList: List<DataType>) {
    val diff = DiffUtil.calculateDiff(DiffCallback(oldList, newList))
    diff.dispatchUpdatesTo(this)
  }
  
  /**
   * Mutates list in place and returns the same instance. Adding when a loader is already present,
   * or removing when none is, changes nothing, so repeating a call with the same flag leaves the
   * list as it is.
   */
  private fun toggleLoaderInternal(list: MutableList<DataType>, putLoading: Boolean): MutableList<DataType> {
    val loaderItem = DataType.Loader
    val hasLoader = list.contains(loaderItem)

    // The loader goes at the end of the section, after any rows and empty text already there.
    if (putLoading && !hasLoader) {
      list.add(loaderItem)
    } else if (!putLoading && hasLoader) {
      list.remove(loaderItem)
    }

    return list
  }
  
  /**
   * Example: chats [Header, Chat a] and messages [Header] become [Header, Chat a, Loader, Header],
   * so DiffUtil reports one insertion at position 2.
   */
  fun toggleChatsLoader(putLoading: Boolean) {
    val oldList = getData()
    chats = toggleLoaderInternal(chats, putLoading)
    dispatchUpdates(oldList, getData())
  }

  fun toggleMessagesLoader(putLoading: Boolean) {
    val oldList = getData()
    messages = toggleLoaderInternal(messages, putLoading)
    dispatchUpdates(oldList, getData())
  }

  /**
   * Always starts with the chats header, even for an empty result, and drops any loader or empty
   * text the section held; an empty newItems leaves just [Header].
   */
  fun setChats(newItems: List<SearchRow.Chat>) {
    val newList = mutableListOf<DataType>()
    newList.add(DataType.Header(R.string.bulk_search_list_header_chats))
    newList.addAll(newItems.map { DataType.Chat(it) })
    val oldList = getData()
    
    chats = newList
    dispatchUpdates(oldList, getData())
  }

  /**
   * Works like setChats for the messages section, which always follows the chats rows.
   */
  fun setMessages(newItems: List<SearchRow.Message>) {
    val newList = mutableListOf<DataType>()
    newList.add(DataType.Header(R.string.bulk_search_list_header_messages))
    newList.addAll(newItems.map { DataType.Message(it) })
    val oldList = getData()

    messages = newList
    dispatchUpdates(oldList, getData())
  }

  fun setChatsText(@StringRes textResId: Int) {
    val oldList = getData()
    // This appends to the current section, so the fragment sets the section first (setChats,
    // setMessages) to replace the rows of an earlier search.
    chats.add(DataType.EmptyText(textResId))
    dispatchUpdates(oldList, getData())
  }
  
  /**
   * Appends to the messages section in place, the same way setChatsText does for chats.
   */
  fun setMessagesText(@StringRes textResId: Int) {
    val oldList = getData()
    messages.add(DataType.EmptyText(textResId))
    dispatchUpdates(oldList, getData())
  }

  /**
   * Removes both sections including their headers, so the list shows no rows until a setter runs
   * again.
   */
  fun clearItems() {
    val oldList = getData()
    chats = mutableListOf()
    messages = mutableListOf()
    dispatchUpdates(oldList, getData())
  }
}
