/*
 * Binds a list of FriendsListRow values to recycled friend_cell views and builds a first-letter
 * index used for fast scrolling. submit stores the rows and the selection set, rebuilds the
 * section arrays, then tells observers the data changed. getView reuses or inflates a view,
 * records the current row in its holder, and bindRow fills it. Click listeners are attached once
 * per inflated view and read the holder's current row at tap time, so they follow the view as it
 * is recycled. The mode fixed at construction decides whether rows show an options button and a
 * clickable picture, or a checkbox.
 */
package com.norvibex.lanvodex.contacts

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.UIHelpers.LetterImageView
import java.util.Locale
import java.util.function.Consumer

/**
 * Single row adapter for the friends list.
 *
 * Two modes selectable per-instance:
 *  - [Mode.OPTIONS] — three-dot button per row that fires [onOptionsClick]
 *  - [Mode.CHECKBOX] — checkbox state mirroring [selectedIds]
 *
 * Implements [SectionIndexer] to support fast-scroll by first letter.
 */
class FriendsListRowAdapter(
    context: Context,
    private val mode: Mode
) : BaseAdapter(), SectionIndexer {

    /**
     * Fixed per instance; newView and bindRow branch on it for control visibility and click
     * handling.
     */
    enum class Mode { OPTIONS, CHECKBOX }

    /** Fires when user taps the three-dot options button (OPTIONS mode). */
    var onOptionsClick: Consumer<FriendsListRow>? = null

    /** Fires when user taps a clickable contact profile picture (OPTIONS mode). */
    var onProfilePicClick: Consumer<FriendsListRow>? = null

    private val inflater = LayoutInflater.from(context)
    /** Name text size in pixels as inflated from the layout. */
    private var defaultNameTextSize = 0f
    /**
     * The dimension is in pixels, so dividing by scaledDensity gives sp, which setTextSize(Float)
     * expects; e.g. 28px at scaledDensity 2 becomes 14.
     */
    private val proText = context.resources.getDimension(R.dimen.vpro_friendslist_text_size) / context.resources.displayMetrics.scaledDensity

    private var rows: List<FriendsListRow> = emptyList()
    /**
     * Only read in CHECKBOX mode, to decide each row's checked state.
     */
    private var selectedIds: Set<String> = emptySet()

    // ── Section indexer computed arrays ─────────────────────────────────────
    private var sections = emptyArray<String>()
    /**
     * Maps each row index to its index in sections, while positionForSection maps each section to
     * the first row that opened it.
     */
    private var sectionForPosition = IntArray(0)
    private var positionForSection = IntArray(0)

    /**
     * Walks the rows in order and opens a section when the uppercased first letter differs from
     * the last opened one; e.g. "anna", "Ben", "", "bob" give sections A and B, sectionForPosition
     * [0,1,1,1] and positionForSection [0,1]. A letter that reappears after a different one opens
     * a second section with the same letter.
     */
    private fun recomputeSections() {
        sectionForPosition = IntArray(rows.size)
        val sectionList = java.util.ArrayList<String>()
        val positionList = java.util.ArrayList<Int>()
        var prevSection: String? = null
        rows.forEachIndexed { i, row ->
            val section = row.displayName?.takeIf { it.isNotEmpty() }
                ?.substring(0, 1)?.uppercase(Locale.US) ?: ""
            // An empty key never opens a section, so rows with a null or empty name join the
            // preceding section.
            if (section != prevSection && section.isNotEmpty()) {
                sectionList.add(section)
                positionList.add(i)
                prevSection = section
            }
            // Rows before the first section would get -1 here; the clamp puts them in section 0.
            sectionForPosition[i] = (sectionList.size - 1).coerceAtLeast(0)
        }
        sections = sectionList.toTypedArray()
        positionForSection = positionList.toIntArray()
    }

    // ── Data submission ──────────────────────────────────────────────────────

    /** Replace list contents and recompute the section index. */
    fun submit(rows: List<FriendsListRow>, selectedIds: Set<String>) {
        this.rows = rows
        this.selectedIds = selectedIds
        // The index is rebuilt before the notify so the fast scroller sees arrays that match the
        // new rows.
        recomputeSections()
        notifyDataSetChanged()
    }

    // ── BaseAdapter ──────────────────────────────────────────────────────────

    override fun getCount(): Int = rows.size
    /**
     * Out-of-range positions give null here, while getView indexes rows directly and throws
     * instead.
     */
    override fun getItem(position: Int): FriendsListRow? = rows.getOrNull(position)
    /**
     * Ids are just positions, so they do not stay attached to a contact across submit calls.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: newView(parent)
        // The cast relies on every view passed in as convertView having been created by newView,
        // which sets the tag.
        val holder = view.tag as RowViewHolder
        val row = rows[position]
        // The click listeners created in newView read this field, so it must be updated before any
        // tap on the rebound view.
        holder.row = row
        bindRow(holder, row)
        return view
    }

    // ── View creation ────────────────────────────────────────────────────────

    private fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.friend_cell, parent, false)
        val holder = RowViewHolder(
            name = view.findViewById(R.id.fc_name),
            profileUsernameText = view.findViewById(R.id.fc_username),
            friendOfFriend = view.findViewById(R.id.fc_friend_of_friend),
            profilePicture = view.findViewById(R.id.fc_profilePicture),
            chkBox = view.findViewById(R.id.fc_chkBox),
            lanvodexContactIcon = view.findViewById(R.id.fc_lanvodexContactIcon),
            lanvodexProIcon = view.findViewById(R.id.fc_lanvodexProIcon),
            options = view.findViewById(R.id.fc_options)
        )
        view.tag = holder
        // Captured from the freshly inflated layout before bindRow can change it; textSize is in
        // pixels, which is why bindRow restores it with COMPLEX_UNIT_PX.
        defaultNameTextSize = holder.name.textSize

        when (mode) {
            Mode.OPTIONS -> {
                holder.chkBox.visibility = View.GONE
                holder.options.visibility = View.VISIBLE
                holder.options.setOnClickListener {
                    // Taps before the first bind find a null row and are ignored.
                    holder.row?.let { row -> onOptionsClick?.accept(row) }
                }
                holder.profilePicture.isClickable = true
                holder.profilePicture.setOnClickListener {
                    holder.row?.let { row -> onProfilePicClick?.accept(row) }
                }
            }
            Mode.CHECKBOX -> {
                holder.chkBox.visibility = View.VISIBLE
                holder.options.visibility = View.GONE
            }
        }
        return view
    }

    // ── Row binding ──────────────────────────────────────────────────────────

    private fun bindRow(holder: RowViewHolder, row: FriendsListRow) {
        val displayName = row.displayName

        holder.name.text = displayName

        // Both branches set every affected view, because a recycled view may still carry the other
        // branch's visibility and text size.
        if (!TextUtils.isEmpty(row.profileUsername)) {
            holder.profileUsernameText.text = row.profileUsername
            holder.profileUsernameText.visibility = View.VISIBLE
            holder.friendOfFriend.visibility = if (row.isFriendOfFriend) View.VISIBLE else View.GONE
            holder.name.textSize = proText
        } else {
            holder.profileUsernameText.visibility = View.GONE
            holder.friendOfFriend.visibility = View.GONE
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultNameTextSize)
        }

        // Rows without a userId are device contacts and have no Lanvodex profile.
        if (row.userId == null) {
            // Device contact — no Lanvodex profile
            if (row.photoId != null) {
                holder.profilePicture.setImageBitmap(
                    ContactsController.getInstance().getContactPicture(row.photoId)
                )
            } else {
                holder.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap)
            }
            // INVISIBLE keeps the checkbox's space so device contacts stay aligned with other
            // rows, and the picture is made unclickable in either mode.
            holder.chkBox.visibility = View.INVISIBLE
            holder.profilePicture.isClickable = false
            holder.lanvodexContactIcon.visibility = View.GONE
            holder.lanvodexProIcon.visibility = View.GONE
        } else {
            // Restores the checkbox and clickability that a recycled device-contact row may have
            // turned off.
            holder.chkBox.visibility = if (mode == Mode.CHECKBOX) View.VISIBLE else View.GONE
            if (mode == Mode.OPTIONS) holder.profilePicture.isClickable = true

            if (row.isTeam) {
                holder.lanvodexContactIcon.setImageResource(R.drawable.fl_group_icon)
                holder.lanvodexContactIcon.visibility = View.VISIBLE
            } else {
                holder.lanvodexContactIcon.visibility = View.GONE
            }

            val profile = ProfilesController.getInstance().getProfileForUserId(row.userId, false)
            ImageCache.getInstance().getProfileImage(
                profile,
                holder.profilePicture,
                if (row.isTeam) ImageCache.stubTeamBitmap else ImageCache.stubProfileBitmap
            )
            // The pro icon is set on every bind so a recycled view does not keep a previous row's
            // state.
            holder.lanvodexProIcon.visibility = if (row.isPro) View.VISIBLE else View.GONE
        }

        if (mode == Mode.CHECKBOX) {
            // Device contacts are never checked; the state is assigned on every bind because views
            // are recycled.
            holder.chkBox.isChecked = row.userId != null && selectedIds.contains(row.userId)
        }

        // Always set letter (needed as image fallback)
        holder.profilePicture.setLetter(displayName)
    }

    // ── SectionIndexer ───────────────────────────────────────────────────────

    override fun getSections(): Array<String> = sections
    /**
     * Out-of-range section or position indexes fall back to 0 instead of throwing.
     */
    override fun getPositionForSection(section: Int): Int =
        if (section in positionForSection.indices) positionForSection[section] else 0
    override fun getSectionForPosition(position: Int): Int =
        if (position in sectionForPosition.indices) sectionForPosition[position] else 0

    // ── ViewHolder ───────────────────────────────────────────────────────────

    private class RowViewHolder(
        val name: TextView,
        val profileUsernameText: TextView,
        val friendOfFriend: TextView,
        val profilePicture: LetterImageView,
        val chkBox: CheckBox,
        val lanvodexContactIcon: ImageView,
        val lanvodexProIcon: ImageView,
        val options: ImageView
    ) {
        /**
         * Set by getView on every bind; null only between inflation and the first bind.
         */
        var row: FriendsListRow? = null
    }
}
