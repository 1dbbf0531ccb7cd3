/*
 * Shows matched phone contacts as checkable RecyclerView rows, where each row is paired with its
 * selection flag so that a selection change is simply a new list. Callers pass the rows and the
 * selected ids to submit. Tapping a row only reports its user id through onToggle. The checkbox
 * changes only once the caller resubmits with the updated selection.
 */
package com.norvibex.lanvodex.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView
import java.util.function.Consumer

class MatchedContactRowAdapter(
    private val onToggle: Consumer<String>
) : ListAdapter<MatchedContactRowAdapter.Item, MatchedContactRowAdapter.ViewHolder>(DIFF) {

    data class Item(
        val row: MatchedContactRow,
        val isSelected: Boolean
    )

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.fc_name)
        val username: TextView = view.findViewById(R.id.fc_username)
        val profileImage: LetterImageView = view.findViewById(R.id.fc_profilePicture)
        val proIcon: ImageView = view.findViewById(R.id.fc_lanvodexProIcon)
        val chkBox: CheckBox = view.findViewById(R.id.fc_chkBox)
    }

    fun submit(rows: List<MatchedContactRow>, selectedIds: Set<String>) {
        // Selection is stored inside each Item, so toggling one id makes only that Item unequal,
        // and DiffUtil rebinds just that row.
        submitList(rows.map { Item(it, selectedIds.contains(it.userId)) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vh = ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.matched_contacts_cell, parent, false)
        )
        vh.itemView.setOnClickListener {
            // The position is read when the click happens rather than captured at creation,
            // because holders are reused; NO_POSITION appears while a row is being removed or the
            // list is being recomputed.
            val pos = vh.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onToggle.accept(getItem(pos).row.userId)
        }
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val row = item.row
        holder.chkBox.isChecked = item.isSelected
        holder.profileImage.setLetter(row.displayName)
        ImageCache.getInstance().getProfileImage(row.contact, holder.profileImage)
        holder.name.text = row.displayName
        holder.username.text = row.profileUsername
        holder.proIcon.visibility = if (row.isPro) View.VISIBLE else View.GONE
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Item>() {
            override fun areItemsTheSame(oldItem: Item, newItem: Item) =
                oldItem.row.userId == newItem.row.userId
            // The contact is assigned after construction in MatchedContactRowMapper, so it is
            // compared explicitly in addition to Item equality.
            override fun areContentsTheSame(oldItem: Item, newItem: Item) =
                oldItem == newItem && oldItem.row.contact == newItem.row.contact
        }
    }
}
