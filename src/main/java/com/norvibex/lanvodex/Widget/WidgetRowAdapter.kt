/*
 * Turns a list of widget rows into chooser cells, where the current mode sets each cell's action
 * icon and which view, if any, reacts to clicks. submitRows replaces the backing list and
 * setAdapterMode switches the mode; both rebind every visible cell through notifyDataSetChanged.
 * getView reuses a CellHolder kept in the view tag, resets state left over from earlier binds,
 * applies the mode-specific binding, then sets the subject and avatar. SwappableOperations callers
 * reorder rows in place through swapElements, and isItemSwappable allows this only in reorder
 * mode.
 */
package com.norvibex.lanvodex.Widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.norvibex.lanvodex.ConversationList.AvatarProfile
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.SwappableOperations
import com.norvibex.lanvodex.contacts.BasicProfile

/**
 * Widget chooser list. The current mode ([MODE_ADD], [MODE_SEARCH], [MODE_REORDER] or [MODE_DELETE])
 * decides the action icon and click handling of each cell.
 */
class WidgetRowAdapter(
    context: Context,
    private val callbacks: Callbacks,
    private var adapterMode: Int,
) : ArrayAdapter<WidgetListRow>(context, R.layout.widget_chooser_cell),
    SwappableOperations {

    /**
     * The adapter only reports clicks through these and never edits rows itself, so the owner must
     * call submitRows to show the result.
     */
    interface Callbacks {
        fun onToggleMembership(row: WidgetListRow, addMode: Boolean)
        fun onDeleteFromWidget(row: WidgetListRow)
    }

    companion object {
        const val MODE_ADD = 1010
        const val MODE_SEARCH = 1011
        const val MODE_REORDER = 1020
        const val MODE_DELETE = 1030

        /**
         * Returned by getItemId when the position is out of range or the row has no threadId.
         */
        private const val INVALID_ID = -1L
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * getCount, getItem and getView read this list, not ArrayAdapter's own storage, which stays
     * empty.
     */
    private var rows: MutableList<WidgetListRow> = mutableListOf()

    fun submitRows(newRows: List<WidgetListRow>) {
        // Copying into a new mutable list lets swapElements reorder rows without touching the
        // caller's list.
        rows = newRows.toMutableList()
        notifyDataSetChanged()
    }

    fun setAdapterMode(mode: Int) {
        adapterMode = mode
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): WidgetListRow? = rows.getOrNull(position)

    override fun getItemId(position: Int): Long {
        // Ids come from the threadId's hashCode rather than the position, so an id follows its row
        // after a swap.
        val t = rows.getOrNull(position)?.threadId ?: return INVALID_ID
        return t.hashCode().toLong()
    }

    override fun hasStableIds(): Boolean = true

    /**
     * Recycled views may still carry a listener from another mode, so each mode clears the view it
     * does not use.
     */
    private fun clearClicks(frame: View) {
        frame.setOnClickListener(null)
        frame.isClickable = false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.widget_chooser_cell, parent, false)
            view.tag = CellHolder(view)
        }
        val holder = view.tag as CellHolder
        val row = rows[position]
        // Reorder mode recolors subjects, so a recycled cell would otherwise keep that color in
        // other modes.
        holder.subject.setTextColor(holder.defaultSubjectColors)

        when (adapterMode) {
            MODE_ADD,
            MODE_SEARCH,
            -> {
                // For a row already in the widget, the green check shows and a tap calls
                // onToggleMembership with addMode false; otherwise the plus icon shows and addMode
                // is true.
                holder.cellAction.setImageResource(
                    if (row.isInWidgetList) R.drawable.checkcircle_transp_green else R.drawable.plus_circular_icon_darkgrey1,
                )
                // The whole cell takes the tap here, so a delete listener left on the icon is
                // removed.
                clearClicks(holder.cellAction)
                view.setOnClickListener {
                    callbacks.onToggleMembership(row, addMode = !row.isInWidgetList)
                }
            }
            MODE_REORDER -> {
                holder.cellAction.setImageResource(R.drawable.drag_drop_icon)
                // Neither the cell nor the icon reacts to taps; row 0's subject turns green and
                // every other row's turns orange.
                clearClicks(view)
                holder.cellAction.setOnClickListener(null)
                holder.subject.setTextColor(Color.parseColor(getContext().getString(if (position == 0) R.color.lanvodex_green else R.color.lanvodex_orange)))
            }
            MODE_DELETE -> {
                holder.cellAction.setImageResource(R.drawable.deletecircle_icon_red)
                // Only the icon is tappable, so a tap elsewhere on the cell does nothing.
                clearClicks(view)
                holder.cellAction.setOnClickListener {
                    callbacks.onDeleteFromWidget(row)
                }
            }
        }

        holder.subject.text = row.subject
        bindAvatar(holder, row.avatar)
        return view
    }

    private fun bindAvatar(holder: CellHolder, avatar: WidgetRowAvatar) {
        when (avatar) {
            is WidgetRowAvatar.Single -> {
                holder.profilePicture.visibility = View.VISIBLE
                for (im in holder.teamImages) {
                    im.visibility = View.INVISIBLE
                }
                // A known peer wins, and the return skips the team-image fallback.
                avatar.peer?.let { p ->
                    ImageCache.getInstance()
                        .getProfileImage(toBasicProfile(p), holder.profilePicture)
                    return
                }
                // With no peer, a team URL loads with the stub team bitmap, and with neither the
                // stub profile bitmap is shown.
                val url = avatar.teamImageUrl
                if (url != null) {
                    ImageCache.getInstance().getImage(url, holder.profilePicture, ImageCache.stubTeamBitmap)
                } else {
                    holder.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap)
                }
            }
            is WidgetRowAvatar.Group -> {
                holder.profilePicture.visibility = View.INVISIBLE
                // The three slots take participants in order, so two participants fill slots one
                // and two and leave a stub in slot three, while a fourth or later participant is
                // never shown.
                var idx = 0
                for (iv in holder.teamImages) {
                    iv.visibility = View.VISIBLE
                    val ap = avatar.participants.getOrNull(idx++)
                    if (ap != null) {
                        ImageCache.getInstance().getProfileImage(toBasicProfile(ap), iv)
                    } else {
                        iv.setImageBitmap(ImageCache.stubProfileBitmap)
                    }
                }
            }
        }
    }

    /**
     * Builds a new BasicProfile that carries only the user id, image URL and picture timestamp.
     */
    private fun toBasicProfile(p: AvatarProfile): BasicProfile {
        return BasicProfile().apply {
            userId = p.userId
            imageUrl = p.imageUrl
            profilePictureTimestamp = p.profilePictureTimestamp
        }
    }

    /**
     * Out-of-range indices throw IndexOutOfBoundsException, and no notify is sent, so the caller
     * must refresh the views itself.
     */
    override fun swapElements(i: Int, i2: Int) {
        val tmp = rows[i]
        rows[i] = rows[i2]
        rows[i2] = tmp
    }

    override fun isItemSwappable(i: Int): Boolean {
        // For example, index 2 of three rows is swappable in reorder mode but not in delete mode.
        return adapterMode == MODE_REORDER && i in rows.indices
    }

    private class CellHolder(root: View) {
        val subject: TextView = root.findViewById(R.id.wdgt_txt_subject)
        /**
         * Captured from the inflated layout once per holder so later binds can undo the reorder
         * coloring.
         */
        val defaultSubjectColors = subject.textColors
        val profilePicture: ImageView = root.findViewById(R.id.wdgt_img_profilePicture)
        /**
         * This fixed count of three caps how many group participants a cell can show.
         */
        val teamImages: List<ImageView> = listOf(
            root.findViewById(R.id.wdgt_img_teamImage1),
            root.findViewById(R.id.wdgt_img_teamImage2),
            root.findViewById(R.id.wdgt_img_teamImage3),
        )
        val cellAction: ImageView = root.findViewById(R.id.wdgt_img_action)
    }
}
