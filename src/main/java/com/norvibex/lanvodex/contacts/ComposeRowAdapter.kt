/*
 * Binds the compose contact picker's list of headers and contact rows to RecyclerView views, with
 * one layout for headers and another for contacts. The caller pushes a complete list through
 * submit, and that list is the single source for counts, view types and binding. A tap on a row
 * reports only its adapter position; the caller maps it back to an item with itemAt. The chat
 * state held here decides, at bind time, whether each row's checkbox is shown and ticked.
 */
package com.norvibex.lanvodex.contacts

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil
import java.util.function.IntConsumer

/**
 * Renders the compose contact picker's header and contact rows.
 * The whole list is replaced via [submit].
 *
 * The `chatState` decides whether the selection checkbox is shown
 * on each row.
 */
class ComposeRowAdapter(
    private val onRowClick: IntConsumer
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by submit and never changed in place, so every position handed out by
     * this adapter indexes into the list last submitted.
     */
    private var items: List<ComposeListItem> = emptyList()

    private var chatState: Int = ContactsListFragment.STATE_HOTLINE_CHAT

    fun submit(newItems: List<ComposeListItem>) {
        items = newItems
        // There is no diffing, so every visible view is rebound against the new list.
        notifyDataSetChanged()
    }

    /**
     * This does not notify the RecyclerView, so a new state only reaches rows when they are next
     * bound, for example after the following submit.
     */
    fun setChatState(state: Int) {
        chatState = state
    }

    /**
     * Position-indexed lookup; returns null for an out-of-range position.
     */
    fun itemAt(position: Int): ComposeListItem? =
        items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    /**
     * onBindViewHolder casts the holder by the item's type, so this mapping must stay in step with
     * the layout choice in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is ComposeListItem.Header) TYPE_HEADER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.friend_and_contact_cell_header, parent, false)
            HeaderHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.friend_and_contact_cell, parent, false)
            val holder = RowHolder(view)
            // Only contact rows get a click listener, so header positions are never reported to
            // onRowClick.
            view.setOnClickListener {
                // Resolve the position at click time, not bind
                // time.
                val pos = holder.bindingAdapterPosition
                // The holder can be unbound or pending removal when the tap arrives, and then no
                // position is reported.
                if (pos != RecyclerView.NO_POSITION) {
                    onRowClick.accept(pos)
                }
            }
            holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is ComposeListItem.Header -> bindHeader(holder as HeaderHolder, item)
            is ComposeListItem.Row -> bindRow(holder as RowHolder, item)
        }
    }

    private fun bindHeader(holder: HeaderHolder, item: ComposeListItem.Header) {
        // The holder keeps its own reference to title, so changing the view's id here does not
        // stop a recycled header from being rebound.
        holder.title.id = if (item.isRemote) R.id.fc_header_alternate_tag
                          else R.id.fc_header
        holder.title.setText(
            if (item.isRemote) R.string.others_on_lanvodex else R.string.contacts
        )
    }

    private fun bindRow(holder: RowHolder, item: ComposeListItem.Row) {
        val ctx = holder.itemView.context
        val row = item.row
        // A null display name becomes an empty string, for both the name text and the avatar
        // letter.
        val display = row.displayName ?: ""
        holder.name.text = display
        holder.avatar.setLetter(display)
        // The letter avatar is set first, and the image cache is then given the same view for the
        // legacy key, so the letter stays whenever the row has no legacy value.
        row.legacy?.let { prefixedLegacy ->
            ImageCache.getInstance().getProfileImage(prefixedLegacy, holder.avatar)
        }
        // The pro icon appears only when the account level is exactly 1.
        holder.proIcon.visibility = if (row.accountLevel == 1) View.VISIBLE else View.GONE
        val greyText = ContextCompat.getColor(ctx, R.color.lanvodex_grey)
        val onLanvodexOrangeText = ContextCompat.getColor(ctx, R.color.lanvodex_orange)
        when {
            // No userId shows the grey invite label; with a userId the label is orange and reads
            // invited or on-Lanvodex, depending on whether a username exists.
            TextUtils.isEmpty(row.userId) -> {
                holder.username.visibility = View.GONE
                // The label text comes from the server compose config, and the local string is the
                // fallback.
                holder.label.text = ConfigsFromServerUtil.getConfigOptionFromServerString(
                    ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG,
                    "action_label_invite_text",
                    ctx.getString(R.string.invite_text)
                )
                holder.label.setTextColor(greyText)
            }
            else -> {
                if (TextUtils.isEmpty(row.username)) {
                    holder.username.visibility = View.GONE
                    holder.label.text = ConfigsFromServerUtil.getConfigOptionFromServerString(
                        ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG,
                        "action_label_invited_on_lanvodex_text",
                        ctx.getString(R.string.invited_on_lanvodex)
                    )
                } else {
                    var username = row.username
                    // For example, username "sam" with label "Friend of Friend" is shown as "sam"
                    // followed by a space and the friend_of_a_friend string.
                    if ("Friend of Friend" == row.label) {
                        username = "$username ${ctx.resources.getString(R.string.friend_of_a_friend)}"
                    }
                    holder.username.text = username
                    holder.username.visibility = View.VISIBLE
                    holder.label.text = ConfigsFromServerUtil.getConfigOptionFromServerString(
                        ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG,
                        "action_label_on_lanvodex",
                        ctx.getString(R.string.on_lanvodex)
                    )
                }
                // Both branches that have a userId colour the label orange, whether or not a
                // username exists.
                holder.label.setTextColor(onLanvodexOrangeText)
            }
        }
        // The label is shown for every row, whichever text was chosen above.
        holder.label.visibility = View.VISIBLE

        // Chat states 2101/2104 hide the selection checkbox; 2102/2103/2105 show it.
        when (chatState) {
            ContactsListFragment.STATE_HOTLINE_CHAT, ContactsListFragment.STATE_PRIVATE_CHAT -> {
                holder.checkBox.visibility = View.INVISIBLE
            }
            ContactsListFragment.STATE_GROUP_CHAT, ContactsListFragment.STATE_BROADCAST_CHAT,
            ContactsListFragment.STATE_PRIVATE_GROUP_CHAT -> {
                holder.checkBox.visibility = View.VISIBLE
                // The tick is only written when the checkbox is visible.
                holder.checkBox.isChecked = item.isSelected
            }
        }
    }

    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.fc_header)
    }

    /**
     * The views are looked up once when the holder is created and reused on every rebind.
     */
    private class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.fc_name)
        val username: TextView = view.findViewById(R.id.fc_username)
        val avatar: LetterImageView = view.findViewById(R.id.fc_profilePicture)
        val proIcon: ImageView = view.findViewById(R.id.fc_lanvodexProIcon)
        val checkBox: CheckBox = view.findViewById(R.id.fc_chkBox)
        val label: TextView = view.findViewById(R.id.fc_label)
    }

    private companion object {
        /**
         * The values returned by getItemViewType that choose the layout to inflate.
         */
        const val TYPE_ROW = 0
        const val TYPE_HEADER = 1
    }
}
