/*
 * Shows a searchable list of profiles, each with a checkbox, and tracks which profiles are
 * selected in a map keyed by profile that outlives both filtering and view recycling.
 * onBindViewHolder fills each row from the current visible list and reports checkbox changes to
 * the selection listener. The filter swaps the visible list using the full initial list.
 * removeSelectedUser and preselect change the map from outside and rebind every row, while
 * getSelectedUsers and selectedUserCount read the map back.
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
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView

class AddMemberAdapter(
    initialData: List<Profile>,
    private val selectionListener: AddMemberList.UserSelectionListener) : RecyclerView.Adapter<AddMemberAdapter.ViewHolder>(), Filterable {

    /**
     * Visible list: it starts as the full list and is replaced by each filter result.
     */
    private var data = initialData
    /**
     * The filter keeps the full initial list, so each search runs against all profiles rather than
     * against the previous result.
     */
    private val filter: AddMembersFilter = AddMembersFilter(initialData)
    /**
     * Every profile starts unselected and the keys never change, so a profile hidden by a search
     * keeps its checked state.
     */
    private val selectedUsers: MutableMap<Profile, Boolean> = initialData.associateWith { false }.toMutableMap()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.add_member_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes the filtered list, not the initial one.
        val profile: Profile = data[position]

        // load profile image
        ImageCache.getInstance().getProfileImage(profile, holder.profilePicture)

        // set name
        val displayName = profile.displayName
        holder.nameText.text = displayName

        // set default avatar if needed
        holder.profilePicture.setLetter(displayName)

        // Only accountLevel exactly 1 shows the icon, and any other value sets GONE, which also
        // clears visibility left over on a recycled row.
        val isDirect = profile.accountLevel == 1
        holder.lanvodexProIcon.visibility = if (isDirect) View.VISIBLE else View.GONE

        // handles scroll events for the listview
        // (when new page is loaded, the SetOnCheckedChangedListener is being called initially
        // to set false, without removing that, when scrolling down, adding the list to the checked
        // list happens even though it should be left unchecked)
        holder.checkbox.setOnCheckedChangeListener(null)
        // A profile missing from the map reads as unchecked.
        holder.checkbox.isChecked = selectedUsers[profile] ?: false
        // The lambda captures this row's profile, so a recycled holder reports changes for the
        // profile it was last bound to.
        holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
            selectedUsers[profile] = isChecked
            if (isChecked) {
                selectionListener.userAdded(profile.userId, profile.displayName)
            } else {
                selectionListener.userRemoved(profile.userId)
            }
        }
    }

    fun removeSelectedUser(userId: String) {
        // Linear scan that takes the first match. If no profile has this id, nothing changes, but
        // rows are still rebound.
        val userProfile = selectedUsers.entries.firstOrNull { it.key.userId == userId }
        if (userProfile != null) {
            selectedUsers[userProfile.key] = false
        }
        // Rebinding sets isChecked while the listener is detached, so this removal does not call
        // selectionListener.userRemoved.
        notifyDataSetChanged()
    }

    fun preselect(userIds: Collection<String>) {
        // Ids that match no profile are ignored, and profiles already selected stay selected. As
        // with removal, the listener is not notified.
        val profilesToSelect = selectedUsers.keys.filter { userIds.contains(it.userId) }
        profilesToSelect.forEach {
            selectedUsers[it] = true
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size

    override fun getFilter(): Filter = filter

    fun getSelectedUsers(): List<NewGroupChatMember> {
        // The result follows the map's insertion order, which is the order of the initial list,
        // not the order of selection.
        return selectedUsers.filter { it.value }.keys.map { NewGroupChatMember(it.userId, false) }
    }

    fun selectedUserCount(): Int {
        // Counts selected profiles even when the current filter hides them.
        return selectedUsers.count { it.value }
    }

    private inner class AddMembersFilter(private val initialData: List<Profile>): Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            // An empty query restores the full initial list.
            if (TextUtils.isEmpty(constraint)) {
                results.values = initialData
                results.count = initialData.size
                return results
            }

            // A profile is kept if the query matches any of its search keys, as decided by
            // ContactUtils.
            val filteredList = initialData.filter { profile ->
                ContactUtils.constraintMatchesAnyKey(constraint.toString(), profile.searchKeys)
            }

            results.values = filteredList
            results.count = filteredList.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Only the visible list changes here, and the selection map is left as is.
            data = results.values as List<Profile>
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profilePicture: LetterImageView = itemView.findViewById(R.id.amc_profilePicture)
        val lanvodexProIcon: ImageView = itemView.findViewById(R.id.amc_lanvodexProIcon)
        val nameText: TextView = itemView.findViewById(R.id.amc_name)
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)

        init {
            // A tap anywhere on the row toggles the checkbox, which fires the listener set in
            // onBindViewHolder, so row taps and box taps take the same path.
            itemView.setOnClickListener {
                checkbox.toggle()
            }
        }
    }
}
