/*
 * Shows team member rows in an AdapterView, inflating team_member views and keeping each one's
 * ViewHolderMember in its tag for reuse. submit swaps in a new list and notifies observers;
 * getView then binds the name and picture, loading a profile's image through ImageCache or,
 * without a profile, showing the stub bitmap.
 */
package com.norvibex.lanvodex.Profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView

class TeamMemberGridAdapter(context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private var rows = emptyList<TeamMemberRow>()

    fun submit(rows: List<TeamMemberRow>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    override fun getCount() = rows.size

    override fun getItem(position: Int) = rows[position]

    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        val holder: ViewHolderMember
        val view = if (convertView != null) {
            // Views handed back for recycling carry the holder set in the else branch, so the tag
            // cast holds for views this adapter inflated.
            holder = convertView.tag as ViewHolderMember
            convertView
        } else {
            inflater.inflate(R.layout.team_member, parent, false).apply {
                holder = ViewHolderMember(
                    findViewById(R.id.tm_name),
                    findViewById(R.id.tm_profilePicture)
                )
                tag = holder
            }
        }

        holder.userId = row.userId
        holder.name.text = row.displayName

        val profile = row.profile
        if (profile != null) {
            // Set the letter first; the image cache then loads the picture.
            holder.profilePicture.setLetter(row.displayName)
            ImageCache.getInstance().getProfileImage(profile, holder.profilePicture)
        } else {
            // Clearing the letter stops a recycled view from keeping the previous member's initial
            // over the stub image.
            holder.profilePicture.setLetter(null)
            holder.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap)
        }
        return view
    }

    class ViewHolderMember(
        val name: TextView,
        val profilePicture: LetterImageView
    ) { var userId: String? = null }
}
