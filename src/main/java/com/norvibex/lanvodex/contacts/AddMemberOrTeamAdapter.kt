/*
 * Backs a checkable RecyclerView list of contacts and teams, where each row is a string-keyed map
 * read for display name, image URL, team flag, account level and user ID. Binding fills a
 * ViewHolder and wires its checkbox to a selection map and to the UserSelectionListener, so
 * checking a row reports userAdded and unchecking reports userRemoved. A text filter narrows the
 * shown rows by their search keys, always starting from the list given at construction rather than
 * the current view. Callers can preselect, deselect, count and read back the chosen rows.
 */
package com.norvibex.lanvodex.contacts

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView

class AddMemberOrTeamAdapter(
    initialData: List<HashMap<String, Any?>>,
    private val selectionListener: AddMemberList.UserSelectionListener
) : RecyclerView.Adapter<AddMemberOrTeamAdapter.ViewHolder>(), Filterable {

    /**
     * Rows currently shown; it starts as the full list and is replaced by each filter result,
     * while the filter itself keeps the full list.
     */
    private var data: List<HashMap<String, Any?>> = initialData
    private val filter = AddMemberOrTeamFilter(initialData)
    /**
     * Keyed by the row map itself, so HashMap content equality applies and choices survive
     * filtering; unchecked rows stay as false entries rather than being removed.
     */
    private val selectedUsers = mutableMapOf<HashMap<String, Any?>, Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.add_member_cell, parent, false)
        return ViewHolder(view)
    }

    fun getSelectedUsers(): Array<HashMap<String, Any?>> {
        return selectedUsers.filterValues { it }.keys.toTypedArray()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        val displayName = item["display_name"] as String?

        holder.nameText.text = displayName
        holder.profilePicture.setLetter(displayName)

        // Any non-null team value marks a team row; setting GONE in the other branch stops a
        // recycled view from keeping the group icon.
        if (item["team"] != null) {
            holder.lanvodexContactIcon.setImageResource(R.drawable.fl_group_icon)
            holder.lanvodexContactIcon.visibility = View.VISIBLE
        } else {
            holder.lanvodexContactIcon.visibility = View.GONE
        }

        val imageUrl = item["image_url"] as String?
        ImageCache.getInstance().getImage(imageUrl, holder.profilePicture)

        // A missing or non-Int level counts as 0, and only exactly 1 shows the pro icon.
        val accountLevel = item["account_level"] as? Int ?: 0
        holder.lanvodexProIcon.visibility = if (accountLevel == 1) View.VISIBLE else View.GONE

        // Detaching the old listener first matters, because setting isChecked on a recycled holder
        // would otherwise fire the previous row's listener and record a wrong selection.
        holder.checkbox.setOnCheckedChangeListener(null)
        holder.checkbox.isChecked = selectedUsers[item] ?: false
        holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
            selectedUsers[item] = isChecked
            // These casts need user_id and display_name to be non-null strings in every row the
            // user can check.
            val user = item["user_id"] as String
            val name = item["display_name"] as String
            if (isChecked) selectionListener.userAdded(user, name)
            else selectionListener.userRemoved(user)
        }
    }

    override fun getItemCount(): Int = data.size

    fun getItem(position: Int): HashMap<String, Any?> = data[position]

    override fun getFilter(): Filter = filter

    /**
     * Clears the flag without calling the selection listener; only the first matching entry
     * changes, and the full rebind refreshes the checkbox.
     */
    fun removeSelectedUser(userId: String) {
        selectedUsers.entries.firstOrNull { it.key["user_id"] == userId }
            ?.let { selectedUsers[it.key] = false }
        notifyDataSetChanged()
    }

    /**
     * Only rows in the current, possibly filtered, data are marked.
     */
    fun preselect(userIds: Collection<String>) {
        data.filter { it["user_id"] in userIds }.forEach { selectedUsers[it] = true }
        notifyDataSetChanged()
    }

    fun selectedUserCount(): Int = selectedUsers.count { it.value }

    // -- Nested view holder --------------------------------------------------
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profilePicture: LetterImageView = itemView.findViewById(R.id.amc_profilePicture)
        val lanvodexProIcon: ImageView = itemView.findViewById(R.id.amc_lanvodexProIcon)
        val lanvodexContactIcon: ImageView = itemView.findViewById(R.id.amc_lanvodexContactIcon)
        val nameText: TextView = itemView.findViewById(R.id.amc_name)
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)

        init {
            // Tapping anywhere on the row toggles the checkbox, which runs the listener set in
            // onBindViewHolder.
            itemView.setOnClickListener { checkbox.toggle() }
        }
    }

    // -- Filter --------------------------------------------------------------
    private inner class AddMemberOrTeamFilter(
        private val initialObjects: List<HashMap<String, Any?>>
    ) : Filter() {
        @Suppress("UNCHECKED_CAST")
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty constraint restores the full initial list.
            if (TextUtils.isEmpty(constraint)) {
                results.values = initialObjects
                results.count = initialObjects.size
            } else {
                val constraintStr = constraint.toString()
                // A row without search_keys is matched against an empty list.
                val filtered = initialObjects.filter { item ->
                    ContactUtils.constraintMatchesAnyKey(
                        constraintStr,
                        item["search_keys"] as List<String>? ?: emptyList()
                    )
                }
                results.values = filtered
                results.count = filtered.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Filter delivers this on the UI thread, so the data swap and refresh happen here, not
            // in performFiltering.
            data = results.values as List<HashMap<String, Any?>>
            notifyDataSetChanged()
        }
    }
}
