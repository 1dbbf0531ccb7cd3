/*
 * Turns a flat list of header and contact entries into list cells. submit replaces the list and
 * refreshes the view, and getView sends each position to a header or row binder by entry type. Row
 * cells are reused through a holder stored in the view tag, and each bind fills the name, avatar,
 * checkbox and a status label whose text and color come from the contact's label and userId. Only
 * contact rows are enabled, so headers can't be clicked.
 */
package com.norvibex.lanvodex.contacts

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil

/**
 * BaseAdapter for the Friends & Contacts rows. [submit] pushes the list of
 * [FriendsAndContactsListItem]s; [contactAt] returns the legacy contact behind a row.
 */
internal class FriendsAndContactsRowAdapter : BaseAdapter() {

    /**
     * Replaced whole by submit and never changed in place; getCount, getItem and getView index it
     * directly, so positions must fit the last submitted list.
     */
    private var items: List<FriendsAndContactsListItem> = emptyList()

    fun submit(newItems: List<FriendsAndContactsListItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * getOrNull plus the safe cast give null instead of throwing, both for a position out of range
     * and for a header position.
     */
    fun contactAt(position: Int): PhoneContact? {
        val item = items.getOrNull(position)
        return (item as? FriendsAndContactsListItem.Row)?.row?.legacy
    }

    /**
     * Drops headers and keeps the remaining rows in their list order.
     */
    fun currentRows(): List<PhoneContactRow> = items.filterIsInstance<FriendsAndContactsListItem.Row>().map { it.row }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * Ids are just positions, so an item's id changes when submit shifts it.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Two types let the list recycle header cells only into headers and row cells only into rows;
     * bindRow casts the tag to RowHolder and would fail on a header cell. TYPE_ROW and TYPE_HEADER
     * must stay in the range 0 to 1.
     */
    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is FriendsAndContactsListItem.Header -> TYPE_HEADER
        is FriendsAndContactsListItem.Row -> TYPE_ROW
    }

    override fun isEnabled(position: Int): Boolean = items[position] is FriendsAndContactsListItem.Row
    override fun areAllItemsEnabled(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return when (val item = items[position]) {
            is FriendsAndContactsListItem.Header -> bindHeader(item, convertView, parent)
            is FriendsAndContactsListItem.Row -> bindRow(item, convertView, parent)
        }
    }

    private fun bindHeader(
        header: FriendsAndContactsListItem.Header,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        // Header cells keep no holder, so the TextView is looked up on every bind.
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.friend_and_contact_cell_header, parent, false)
        val text = view.findViewById<TextView>(R.id.fc_header)
        text.setText(if (header.isRemote) R.string.others_on_lanvodex else R.string.contacts)
        text.visibility = View.VISIBLE
        return view
    }

    private fun bindRow(
        row: FriendsAndContactsListItem.Row,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        val view: View
        val holder: RowHolder
        // A new cell gets its holder stored in the tag once; a recycled row cell reads it back
        // instead of calling findViewById again.
        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.friend_and_contact_cell, parent, false)
            holder = RowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as RowHolder
        }

                val context = view.context
                val contact = row.row
                // A null name becomes empty, which hides the name view and passes an empty string
                // to the avatar letter.
                val label = contact.displayName ?: ""

                holder.name.text = label
                holder.name.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE

                holder.avatar.setLetter(label)
                if (!TextUtils.isEmpty(contact.imageUrl)) { // Use TextUtils.isEmpty for null/empty check
                    holder.avatar.visibility = View.VISIBLE
                    ImageCache.getInstance().getImage(contact.imageUrl, holder.avatar)
                } else {
                    // Fallback to the ContactsController
                    val contactPicture = ContactsController.getInstance().getContactPicture(contact.contactId)
                    // Without an image URL, the avatar bitmap comes from the picture found for the
                    // contact id.
                    holder.avatar.setImageBitmap(contactPicture)
                }

        holder.checkBox.isChecked = row.isSelected
        // Recycled cells keep the previous row's label state, so every bind first hides the label
        // and restores the layout's original colors.
        holder.label.visibility = View.INVISIBLE
        holder.label.setTextColor(holder.labelColors)

        if (contact.contactType == 2) {
            holder.label.visibility = View.INVISIBLE
        }

        // Known labels are matched without case and mapped to a color and to local or
        // server-config text. For example, "invite by sms" gives grey text from the
        // "action_label_invite_sms" option, with R.string.invite_by_sms as the default. "Clear"
        // maps to empty and hides the label; any other label is shown as it is, in the default
        // colors.
        val actionLabel = contact.label
        if (actionLabel != null) {
                var value: String? = actionLabel
                when {
                    actionLabel.equals("Friend of Friend", ignoreCase = true) -> {
                        holder.label.setTextColor(ContextCompat.getColor(context, R.color.lanvodex_orange))
                        value = context.getString(R.string.friend_of_friend)
                    }
                    actionLabel.equals("Invite by SMS", ignoreCase = true) -> {
                        holder.label.setTextColor(ContextCompat.getColor(context, R.color.grayBlueishText))
                        value = ConfigsFromServerUtil.getConfigOptionFromServerString(
                            ConfigsFromServerUtil.NUX_CONFIG,
                            "action_label_invite_sms",
                            context.getString(R.string.invite_by_sms),
                        )
                    }
                    actionLabel.equals("Invite by Email", ignoreCase = true) -> {
                        holder.label.setTextColor(ContextCompat.getColor(context, R.color.grayBlueishText))
                        value = ConfigsFromServerUtil.getConfigOptionFromServerString(
                            ConfigsFromServerUtil.NUX_CONFIG,
                            "action_label_invite_email",
                            context.getString(R.string.invite_by_email),
                        )
                    }
                    actionLabel.equals("Clear", ignoreCase = true) -> {
                        value = ""
                    }
                }
            assignLabelText(holder.label, value)
        }
        // Runs after the label mapping, so a non-empty userId always wins: the label becomes
        // visible, orange and shows the on-lanvodex text.
        if (!TextUtils.isEmpty(contact.userId)) {
            holder.label.visibility = View.VISIBLE
            holder.label.setTextColor(ContextCompat.getColor(context, R.color.lanvodex_orange))
            holder.label.text = ConfigsFromServerUtil.getConfigOptionFromServerString(
                ConfigsFromServerUtil.NUX_CONFIG,
                "action_label_on_lanvodex",
                context.getString(R.string.active),
            )
        }

        // The divider is hidden under the last row of a section.
        holder.divider.visibility = if (row.isSectionLast) View.INVISIBLE else View.VISIBLE
        return view
    }

    /**
     * Null or empty input hides the label but keeps its space and leaves its old text in place;
     * any other value is set as the text and shown.
     */
    private fun assignLabelText(labelView: TextView, label: String?) {
        val trimmed = label?.takeIf { it.isNotEmpty() }
        if (trimmed != null) {
            labelView.text = trimmed
            labelView.visibility = View.VISIBLE
        } else {
            labelView.visibility = View.INVISIBLE
        }
    }

    private class RowHolder(view: View) {
        val name: TextView = view.findViewById(R.id.fc_name)
        val avatar: LetterImageView = view.findViewById(R.id.fc_profilePicture)
        val checkBox: CheckBox = view.findViewById(R.id.fc_chkBox)
        val label: TextView = view.findViewById(R.id.fc_label)
        /**
         * Read once when the holder is built, before any bind changes the color, so it keeps the
         * layout's own color list for the reset in bindRow.
         */
        val labelColors = label.textColors
        val divider: View = view.findViewById(R.id.fc_divider)
    }

    companion object {
        private const val TYPE_ROW = 0
        private const val TYPE_HEADER = 1
    }
}
