/*
 * Shows InviteListItem entries in a BaseAdapter, reusing inflated invite_cell views through a
 * holder stored in each view's tag. submit swaps in the whole list and triggers a redraw. getView
 * binds the name, letter avatar, cached image, checkbox and a contact label, and forwards row
 * clicks by position to the IntConsumer.
 */
package com.norvibex.lanvodex.contacts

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
import java.util.function.IntConsumer

/**
 * Adapter for invite contact rows (phone/email contacts), inflated from `invite_cell`.
 */
class InviteMembersRowAdapter(
    private val onRowClick: IntConsumer,
) : BaseAdapter() {
    /**
     * Caches child view lookups per inflated row; position is rewritten on every bind because
     * recycled views move between positions.
     */
    private class RowHolder(view: View) {
        var position: Int = 0
        val name: TextView = view.findViewById(R.id.ic_name)
        val image: LetterImageView = view.findViewById(R.id.ic_profilePicture)
        val checkBox: CheckBox = view.findViewById(R.id.ic_chkBox)
        val label: TextView = view.findViewById(R.id.ic_phoneNumber)
    }

    private var items: List<InviteMembersViewModel.InviteListItem> = emptyList()

    fun submit(newItems: List<InviteMembersViewModel.InviteListItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Returns null for out-of-range positions, whereas getItem throws.
     */
    fun itemAt(position: Int): InviteMembersViewModel.InviteListItem? = items.getOrNull(position)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * Ids are plain positions, so they do not follow an item across submit calls.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: RowHolder
        if (convertView == null) {
            view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.invite_cell,
                    parent,
                    false,
                )
            holder = RowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // The cast relies on every view this adapter creates getting its holder as the tag.
            holder = convertView.tag as RowHolder
        }
        holder.position = position

        val rowData = items[position]
        val row = rowData.row
        holder.name.text = row.displayName
        holder.image.setLetter(row.displayName)
        ImageCache.getInstance().getImage(row.imageUrl, holder.image)
        holder.checkBox.isChecked = rowData.isSelected

        val ctx = view.context
        holder.label.text =
            when {
                // The label prefers the phone, then the email, then invite_text; for example, with
                // hasPhone true, a null effectivePhone and a set effectiveEmail, the email is
                // shown.
                row.hasPhone && !rowData.effectivePhone.isNullOrEmpty() -> rowData.effectivePhone
                row.hasEmail && !rowData.effectiveEmail.isNullOrEmpty() -> rowData.effectiveEmail
                else -> ctx.getString(R.string.invite_text)
            }
        holder.label.setTextColor(ContextCompat.getColor(ctx, R.color.lanvodex_light_grey))

        // The listener reads holder.position when clicked, so a recycled view reports the position
        // it was last bound to.
        view.setOnClickListener { onRowClick.accept(holder.position) }

        return view
    }
}
