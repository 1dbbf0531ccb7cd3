/*
 * Lets the user pick contacts, and teams when that feature is available, to add to an existing
 * conversation. Picked names appear as coloured text at the start of a search field, and the text
 * after them filters the list. Either adapter reports a pick through userSelectionListener, which
 * writes the name as spans and moves spanStart, the index where the typed query begins. Deleting
 * into a name or tapping on it removes it again through findUserAtPosition and
 * removeContactAtPosition. Pressing Add either opens AddChatName for a conversation with
 * isSingleLine set or submits the members to the existing chat. A remote flag read once in
 * onCreate chooses between a view-model path, which observes state and events, and a legacy path,
 * which registers for broker messages between onStart and onStop and handles them in
 * handleMessage.
 */
package com.norvibex.lanvodex.contacts

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.ActivityUtils
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder
import kotlin.math.min

class AddMemberList : LanvodexActivity() {

    private var membersList: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var addMemberButton: MenuItem? = null
    private var cursor: Cursor? = null
    private var searchEditText: EditText? = null
    /**
     * Index in the search text where the selected-names prefix ends and the typed filter query
     * begins; 0 while nothing is selected. Every insertion or deletion inside the prefix must
     * shift it by the same amount, or later name lookups and filtering read the wrong range.
     */
    private var spanStart = 0
    /**
     * The conversation found for threadId. Its participants and teams decide who is excluded from
     * the list, and isSingleLine decides how Add behaves.
     */
    private lateinit var conv: Conversation
    /**
     * Text colour of selected names, taken from the theme's popup text colour. It falls back to
     * white when the theme has none.
     */
    private var foregroundSpanColour = 0
    /**
     * Highlight behind each selected name, from the theme's banner background.
     */
    private var backgroundSpanColour = 0
    private var connectivityView: View? = null
    private var connectivityText: TextView? = null
    private lateinit var handler: Handler
    private var waitingDialog: AlertDialog? = null
    private var threadId: String? = null
    /**
     * Wall-clock milliseconds when the waiting dialog was last shown. handleMessage uses it to
     * keep the dialog visible for a minimum time.
     */
    private var dialogShowTime = 0L
    private var viewModel: AddMemberListViewModel? = null
    /**
     * Fixed for the activity's lifetime. It selects the view-model path or the broker-message path
     * in onStart, onStop, handleMessage, the Add button state and addMembersToChat.
     */
    private var vmPathEnabled = false
    /**
     * Maps each selected user ID to the foreground span that covers that name plus its trailing
     * space. Span positions in the live text give each name's current range, so no offsets are
     * stored.
     */
    private val selectedSetCharMap = HashMap<String, CharacterStyle>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read first, because every later branch in this method and in the lifecycle callbacks
        // depends on it.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled()
        handler = Handler(mainLooper)

        lanvodexTheme = theme
        // Resolves the banner background into lanvodexAttrValue, which supplies the selected-name
        // background colour below.
        lanvodexTheme!!.resolveAttribute(R.attr.bannerBackground, lanvodexAttrValue, true)
        val fontColourResId = ActivityUtils.resolveStyleAttribute(
            this,
            R.attr.popupText,
            android.R.attr.textColor,
            R.color.white
        )
        foregroundSpanColour = resources.getColor(fontColourResId, null)
        backgroundSpanColour = resources.getColor(lanvodexAttrValue.resourceId, null)

        val extras = intent.extras
        // The thread ID comes only from the launching intent's "thread_id" extra. It is used both
        // to find the conversation and to submit the new members.
        threadId = extras?.getString("thread_id")
        conv = ConversationController.getInstance().getConversationWithThreadId(threadId)

        setContentView(R.layout.add_member_list)
        if (BuildConfigUtil.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.add_members)
        } else {
            applyStatusBarTopScrim(
                findViewById(R.id.cdl_status_bar_scrim),
            )
            applyBottomScrimWithCustomBackground(
                findViewById(R.id.cdl_gesture_bar_scrim),
                R.attr.appBackgroundColor,
            )
            applySideScrimsWithCustomBackground(
                findViewById(R.id.ma_left_scrim),
                findViewById(R.id.ma_right_scrim),
                R.attr.appBackgroundColor,
            )
            val toolbar: Toolbar = this.findViewById(R.id.toolbar)
            this.setSupportActionBar(toolbar)
            val supportActionBar = this.supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                supportActionBar.setDisplayShowTitleEnabled(true)
                supportActionBar.setTitle(R.string.add_members)
            }
        }

        membersList = findViewById(android.R.id.list)
        membersList?.layoutManager = LinearLayoutManager(this)

        if (LanvodexApplication.getInstance().featureManager.isTeamsAvailable) {
            // Mutable copies, so the exclusion list can be built without touching the
            // conversation's own lists.
            val selectedTeams = conv.teams.toMutableList()
            val selectedMembers = conv.getParticipants().toMutableList()
            // Builds the exclusion list from the members of every team already in the
            // conversation, the current participants and two fixed bot IDs. The HashSet merges
            // people who are both participants and team members.
            val excludeList = selectedTeams.let { teamList ->
                val memberSet = HashSet<String>()
                val teamsController = TeamsController.getInstance()
                teamList.forEach { teamId ->
                    memberSet.addAll(teamsController.getTeamForTeamId(teamId)?.members.orEmpty())
                }
                memberSet.addAll(selectedMembers)
                selectedMembers.clear()
                selectedMembers.addAll(memberSet)
                selectedMembers.add("lanvodex.bot@lanvodex.com")
                selectedMembers.add("lanvodex.bot2@lanvodex.com")
                selectedMembers.toTypedArray()
            }
            // The conversation's team IDs go in as the second argument, next to the people to
            // exclude.
            val contacts = ContactsController.getInstance().getAddMembersOrTeamsCursor(
                excludeList,
                selectedTeams.toTypedArray(),
            )
            adapter = AddMemberOrTeamAdapter(contacts, userSelectionListener)
        } else {
            // Without teams, the adapter gets an in-memory list of profiles instead of a cursor.
            adapter = AddMemberAdapter(getInitialContacts(), userSelectionListener)
        }

        membersList?.adapter = adapter
        searchEditText = findViewById(R.id.aml_search_input)
        searchEditText?.addTextChangedListener(searchTextWatcher)
        // Tapping inside the names prefix removes the name under the caret. A count of 0 means
        // spanStart is not shifted before the removal.
        searchEditText?.setOnClickListener {
            val editText = it as? EditText
            editText?.let { view -> removeContactAtPosition(view.text, view.selectionStart, 0) }
        }

        connectivityView = findViewById(R.id.aml_connectivity_ref)
        connectivityText = connectivityView?.findViewById(R.id.connectivity_text)

        if (vmPathEnabled) {
            viewModel = createViewModel()
            // Stops the field from restoring its saved text over the text rebuilt below from the
            // view model's selection.
            searchEditText?.isSaveEnabled = false
            // Must run after the adapter exists and before binding, so that the rebuilt names and
            // the adapter's preselected rows match the stored selection.
            restoreSelectionFromViewModel()
            bindViewModel()
        }
    }

    private val hasNetwork: Boolean
        get() = ConnectivityListener.getInstance().hasNetwork()

    override fun shouldIncludeActionBarInTheme(): Boolean {
        return BuildConfigUtil.isLesserThanVanillaIceCream()
    }

    /**
     * Copies the profile map so that removing the participants and both bot IDs leaves the shared
     * map untouched. The result is in the map's iteration order, not sorted.
     */
    private fun getInitialContacts(): List<Profile> {
        val contacts = HashMap(ProfilesController.getProfileMap())
        for (id in conv.getParticipants()) {
            contacts.remove(id)
        }
        contacts.remove("lanvodex.bot@lanvodex.com")
        contacts.remove("lanvodex.bot2@lanvodex.com")
        return contacts.values.toList()
    }

    private fun restoreSelectionFromViewModel() {
        // Selection maps user ID to display name and survives configuration changes in the view
        // model.
        val selection = viewModel?.selection?.value.orEmpty()
        if (selection.isEmpty()) return

        // Replays each pick through the normal listener so the names and spans are rebuilt exactly
        // as a fresh selection would build them. This also calls setSelected again with the same
        // values.
        selection.forEach { (userId, name) ->
            userSelectionListener.userAdded(userId, name)
        }

        when (val currentAdapter = adapter) {
            is AddMemberAdapter -> currentAdapter.preselect(selection.keys)
            is AddMemberOrTeamAdapter -> currentAdapter.preselect(selection.keys)
        }
    }

    /**
     * Uses the default provider unless a test has set addMemberListRepositoryForTest. In that case
     * a factory builds the view model around that repository.
     */
    private fun createViewModel(): AddMemberListViewModel {
        val repository = addMemberListRepositoryForTest
        return if (repository == null) {
            ViewModelProvider(this)[AddMemberListViewModel::class.java]
        } else {
            ViewModelProvider(
                this,
                object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T {
                        return AddMemberListViewModel(repository) as T
                    }
                },
            )[AddMemberListViewModel::class.java]
        }
    }

    /**
     * Wires the three view-model streams to the UI: submitting shows or hides the waiting dialog,
     * connectivity drives the banner, and a Finished event closes the screen.
     */
    private fun bindViewModel() {
        val vm = viewModel ?: return

        VmStateBinder.bind(this, vm.submitting) { submitting ->
            applySubmitting(submitting)
        }

        VmStateBinder.bind(this, vm.connectivity) { connectivity ->
            showConnectivityView(connectivity)
        }

        VmStateBinder.bind(this, vm.events) { event ->
            when (event) {
                is AddMemberListEvent.Finished -> {
                    waitingDialog?.dismiss()
                    if (event.memberAdded) {
                        // The caller sees MEMBER_ADDED only when the view model reports a member
                        // was added. Otherwise the activity finishes with the default result.
                        setResult(MEMBER_ADDED)
                    }
                    finish()
                }
            }
        }
    }

    private fun applySubmitting(submitting: Boolean) {
        if (submitting) {
            // Keeps a repeated true value from stacking a second dialog over the one already
            // showing.
            if (waitingDialog?.isShowing == true) return
            showWaitingDialog()
        } else {
            waitingDialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the offline banner on every resume, since connectivity may have changed while
        // the screen was hidden.
        showConnectivityView(SessionManager.getInstance().connectivityText)
    }

    override fun onStart() {
        super.onStart()
        if (!vmPathEnabled) {
            // Registered only on the legacy path. The view-model path gets completion and
            // connectivity through its own streams.
            MessageBroker.registerObserverForNativeMessage(this, "member_edit_complete", true)
            MessageBroker.registerObserverForNativeMessage(this, "connectivity", true)
            MessageBroker.registerObserverForNativeMessage(
                this,
                "network connectivity",
                true,
            )
        }
    }

    private fun showConnectivityView(s: String?) {
        // The banner shows only when there is a message and the device has no network. An empty or
        // null message, or a working network, hides it.
        if (s != null && s.isNotEmpty() && !hasNetwork) {
            connectivityView?.visibility = View.VISIBLE
            connectivityText?.text = s
        } else {
            connectivityView?.visibility = View.GONE
        }
        // Network state also gates the Add button, so any connectivity change re-evaluates it.
        updateAddButton()
    }

    override fun onStop() {
        super.onStop()
        if (!vmPathEnabled) {
            // The same calls with false, paired with onStart so that messages arrive only while
            // the activity is started.
            MessageBroker.registerObserverForNativeMessage(this, "member_edit_complete", false)
            MessageBroker.registerObserverForNativeMessage(this, "connectivity", false)
            MessageBroker.registerObserverForNativeMessage(
                this,
                "network connectivity",
                false,
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_add_members, menu)
        addMemberButton = menu.findItem(R.id.add_members)
        // A custom text view replaces the default item rendering. Its clicks must therefore be
        // forwarded to onOptionsItemSelected by hand.
        val textView = layoutInflater.inflate(R.layout.menu_item_add_text, null) as TextView
        textView.text = getString(R.string.add)
        textView.setOnClickListener { onOptionsItemSelected(addMemberButton!!) }
        addMemberButton?.actionView = textView
        addMemberButton?.isVisible = true
        // Sets the button's initial enabled state, because the menu can be created after
        // selections were restored.
        updateAddButton()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_members) {
            // The selection count comes from the view model on that path, or from whichever
            // adapter is installed otherwise.
            val canAdd = if (vmPathEnabled) {
                (viewModel?.selectedCount() ?: 0) > 0
            } else {
                when (val current = adapter) {
                    is AddMemberAdapter -> current.selectedUserCount() > 0
                    is AddMemberOrTeamAdapter -> current.selectedUserCount() > 0
                    else -> false
                }
            }
            // Offline presses show the banner. Online presses with nothing selected do nothing,
            // but the item is still consumed.
            if (hasNetwork && canAdd) {
                addMembersToChat()
            } else if (!hasNetwork) {
                showConnectivityView(SessionManager.getInstance().connectivityText)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private val searchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val filter = when (val currentAdapter = adapter) {
                is AddMemberAdapter -> currentAdapter.filter
                is AddMemberOrTeamAdapter -> currentAdapter.filter
                else -> null
            }
            // A change that ends before spanStart means text inside the names prefix was edited.
            // For example, with "Ann Bob " and spanStart 8, a backspace gives start 7, before 1
            // and count 0, so the name ending at 7 is removed and spanStart first drops by 1.
            if (start + count < spanStart) {
                removeContactAtPosition(s as Spanned, start + count, before - count)
            } else {
                // Otherwise only the text after the prefix is used as the filter. After
                // userAdded's setText this is empty, which resets the filter.
                val finalFilter = s.subSequence(spanStart, s.length).toString()
                filter?.filter(finalFilter)
            }
        }

        override fun afterTextChanged(s: Editable) {}
    }

    private val userSelectionListener = object : UserSelectionListener {
        override fun userAdded(userId: String, name: String) {
            viewModel?.setSelected(userId, name, true)
            // Works on a copy of the current text, with its spans, and writes it back in one
            // setText call.
            val builder = SpannableStringBuilder(searchEditText?.text)
            val color = ForegroundColorSpan(foregroundSpanColour)

            // Ensures a space separates the previous names from the new one. The space is appended
            // if the text is shorter than the prefix, or replaces a non-space character just
            // before spanStart.
            if (spanStart > 0) {
                if (builder.length < spanStart) {
                    builder.append(" ")
                } else if (builder[spanStart - 1] != ' ') {
                    builder.replace(spanStart - 1, spanStart, " ")
                }
            }

            // Replaces any typed query with the name. For example, "Ann bo" with spanStart 4 and
            // the pick Bob gives "Ann Bob ", a highlight over 4 to 7, the colour span over 4 to 8,
            // and spanStart 8.
            builder.replace(spanStart, builder.length, name)
            builder.setSpan(
                BackgroundColorSpan(backgroundSpanColour),
                spanStart,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            builder.append(" ")
            builder.setSpan(color, spanStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanStart = builder.length

            searchEditText?.setText(builder)
            searchEditText?.setSelection(builder.length)

            // The colour span, not the highlight, is stored because it also covers the trailing
            // space, so its end marks where the next name starts.
            selectedSetCharMap[userId] = color
            updateAddButton()
            val errorMessage = SessionManager.getInstance().connectivityText
            showConnectivityView(errorMessage)
        }

        override fun userRemoved(userId: String) {
            viewModel?.setSelected(userId, "", false)
            // Removing from the map first means a later lookup cannot find this user, even if the
            // text edit below is skipped.
            val span = selectedSetCharMap.remove(userId)
            val builder = SpannableStringBuilder(searchEditText?.text ?: "")
            if (builder.isNotEmpty() && span != null) {
                val spanEndIndex = builder.getSpanEnd(span)
                // The end is clamped to the text length in case the span's end lies past the
                // current text.
                val end = min(spanEndIndex, builder.length)
                val start = builder.getSpanStart(span)
                builder.delete(builder.getSpanStart(span), end)
                // Shrinks the prefix by exactly the deleted length. In the backspace example,
                // deleting 4 to 7 from "Ann Bob" leaves "Ann " and moves spanStart from 7 to 4.
                spanStart -= (end - start)
                searchEditText?.setText(builder)
                searchEditText?.setSelection(builder.length)
            }
            updateAddButton()
            val errorMessage = SessionManager.getInstance().connectivityText
            showConnectivityView(errorMessage)
        }
    }

    /**
     * Returns the selected entry whose colour span contains the position, or null if the position
     * is in the query area or inside no name.
     */
    private fun findUserAtPosition(
        input: Spanned,
        position: Int,
    ): Map.Entry<String, CharacterStyle>? {
        if (position >= spanStart) return null
        var found: Map.Entry<String, CharacterStyle>? = null
        selectedSetCharMap.entries.forEach {
            // Spans no longer in the text report -1 for both bounds and so never match.
            val start = input.getSpanStart(it.value)
            val end = input.getSpanEnd(it.value)
            // Both bounds are inclusive, so a cursor right after a name's trailing space still
            // matches that name, in preference to a name starting there.
            if (start <= position && end >= position) {
                if (end == position) return it
                found = it
            }
        }
        return found
    }

    /**
     * Shifts spanStart by the number of characters already deleted from the prefix before looking
     * up and removing the name at the position. Removing the name then shifts spanStart again by
     * the name's remaining length.
     */
    private fun removeContactAtPosition(input: Spanned, position: Int, count: Int) {
        val entry = findUserAtPosition(input, position)
        spanStart -= count
        entry?.let {
            // Clears the row's checked state in the adapter. The listener call then removes the
            // name text and updates the view model.
            when (val currentAdapter = adapter) {
                is AddMemberAdapter -> currentAdapter.removeSelectedUser(it.key)
                is AddMemberOrTeamAdapter -> currentAdapter.removeSelectedUser(it.key)
            }
            userSelectionListener.userRemoved(it.key)
        }
    }

    private fun updateAddButton() {
        // Enabled only with a selection and a network connection.
        addMemberButton?.setVisible(true)
        val hasSelection = if (vmPathEnabled) {
            (viewModel?.selectedCount() ?: 0) > 0
        } else {
            when (val anAdapter = adapter) {
                is AddMemberAdapter -> anAdapter.selectedUserCount() > 0
                is AddMemberOrTeamAdapter -> anAdapter.selectedUserCount() > 0
                else -> false
            }
        }
        val enabled = hasNetwork && hasSelection
        addMemberButton?.isEnabled = enabled
        updateMenuItemAppearance(enabled)
    }

    private fun updateMenuItemAppearance(enabled: Boolean) {
        // Returns early when the menu has not been created yet or the action view is not a text
        // view.
        val tv = addMemberButton?.actionView as? TextView ?: return
        // The text view is styled directly: white and fully opaque when enabled, a grey chosen by
        // the dark-theme setting at half alpha when disabled.
        val color = if (enabled) {
            resources.getColor(R.color.white, theme)
        } else {
            val resId = if (ThemeUtils.isDarkThemeSelected()) R.color.lanvodex_dark_grey4 else R.color.lanvodex_dark_grey5
            resources.getColor(resId, theme)
        }
        tv.setTextColor(color)
        tv.isEnabled = enabled
        tv.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun addMembersToChat() {
        when (val anAdapter = adapter) {
            is AddMemberAdapter -> {
                val members = anAdapter.getSelectedUsers()
                // For a conversation with isSingleLine set, the current participants other than
                // the signed-in user plus the picks are handed to AddChatName. Its result is
                // handled in onActivityResult.
                if (conv.isSingleLine) {
                    val intent = Intent(this, AddChatName::class.java)
                    val recipients = conv.getParticpantsArrayExcluding(
                        SessionManager.getInstance().userId,
                    )
                    members.forEach { (userId) -> recipients.add(userId) }
                    intent.putExtra("recipients", recipients)
                    startActivityForResult(intent, CREATE_CHAT_REQUEST)
                } else if (vmPathEnabled) {
                    // Progress and completion then come from the view model's submitting and
                    // events streams.
                    viewModel?.submit(threadId!!, members)
                } else {
                    // On the legacy path the dialog stays up until the "member_edit_complete"
                    // message arrives in handleMessage.
                    showWaitingDialog()
                    ConversationController.getInstance()
                        .addMembersToChat(threadId, members, false, null)
                }
            }
            is AddMemberOrTeamAdapter -> {
                val members = anAdapter.getSelectedUsers()
                if (conv.isSingleLine) {
                    val intent = Intent(this, AddChatName::class.java)
                    val recipients = conv.getParticpantsArrayExcluding(
                        SessionManager.getInstance().userId,
                    )
                    val teamIds = ArrayList<String?>(conv.teams)
                    // Each selected row is a map. A non-null "team" entry marks a team, whose ID
                    // joins the conversation's existing team IDs instead of the recipients.
                    members.forEach { user ->
                        val userId = user["user_id"] as String?
                        if (user["team"] == null) {
                            recipients.add(userId)
                        } else {
                            teamIds.add(userId)
                        }
                    }
                    intent.putExtra("recipients", recipients)
                    intent.putExtra("teams", teamIds)
                    startActivityForResult(intent, CREATE_CHAT_REQUEST)
                } else {
                    // For an existing group, people and teams go in one list, each flagged by
                    // whether it is a team.
                    val groupMembers = arrayListOf<NewGroupChatMember>()
                    members.forEach { member ->
                        val userId = member["user_id"] as String
                        val isTeam = member["team"] != null
                        groupMembers.add(NewGroupChatMember(userId, isTeam))
                    }
                    if (vmPathEnabled) {
                        viewModel?.submit(threadId!!, groupMembers)
                    } else {
                        showWaitingDialog()
                        ConversationController.getInstance()
                            .addMembersToChat(threadId, groupMembers, false, null)
                    }
                }
            }
        }
    }

    private fun showWaitingDialog() {
        val view = layoutInflater.inflate(R.layout.progress_dialog_custom, null)
        // The dialog cannot be cancelled, so the user waits for the completion message or event.
        waitingDialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()
        // A transparent window background lets only the custom progress layout show.
        waitingDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        waitingDialog?.show()
        // Recorded at each show, so the minimum display time counts from the latest dialog.
        dialogShowTime = System.currentTimeMillis()
    }

    override fun handleMessage(msgCode: String?, data: Any?) {
        super.handleMessage(msgCode, data)
        // The base class still handles the message, but this screen ignores broker messages on the
        // view-model path.
        if (vmPathEnabled) return
        when (msgCode) {
            "member_edit_complete" -> {
                // For example, if completion arrives 500 ms after the dialog appeared, the close
                // runs after a further 1500 ms. At 2500 ms it runs at once.
                val timeDifference = System.currentTimeMillis() - dialogShowTime
                val runnable = Runnable {
                    if (waitingDialog?.isShowing == true) {
                        waitingDialog?.dismiss()
                    }
                    // Null data signals success here, so only then does the caller receive
                    // MEMBER_ADDED. The screen closes in either case.
                    if (data == null) {
                        setResult(MEMBER_ADDED)
                    }
                    finish()
                }

                // Keep the waiting dialog on screen for at least MIN_DIALOG_DISPLAY_TIME.
                if (timeDifference < MIN_DIALOG_DISPLAY_TIME) {
                    handler.postDelayed(runnable, MIN_DIALOG_DISPLAY_TIME - timeDifference)
                } else {
                    runOnUiThread(runnable)
                }
            }
            "connectivity" -> {
                // Posted to the UI thread because it updates views. A non-string payload becomes
                // null and hides the banner.
                runOnUiThread {
                    val message = data as? String
                    showConnectivityView(message)
                }
            }
            "network connectivity" -> {
                runOnUiThread {
                    // This message carries no text of its own, so the current text is read from
                    // the session manager.
                    val message = SessionManager.getInstance().connectivityText
                    showConnectivityView(message)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!LanvodexApplication.getInstance().isLanvodexPro) {
            cursor?.close()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the created and failed outcomes from AddChatName are passed back to the caller,
        // with their data. Any other result keeps this screen open.
        if (requestCode == CREATE_CHAT_REQUEST &&
            (resultCode == AddChatName.NEW_CHAT_CREATED || resultCode == AddChatName.NEW_CHAT_FAILED)
        ) {
            setResult(resultCode, data)
            finish()
        }
    }

    /**
     * Passed to both adapters, so that checking or unchecking a row updates the search field's
     * names and the view-model selection.
     */
    interface UserSelectionListener {
        fun userAdded(userId: String, name: String)
        fun userRemoved(userId: String)
    }

    companion object {
        /**
         * Milliseconds, compared against System.currentTimeMillis differences.
         */
        private const val MIN_DIALOG_DISPLAY_TIME = 2000
        private const val CREATE_CHAT_REQUEST = 10
        /**
         * Result code returned to the caller when members were added to the existing chat.
         */
        const val MEMBER_ADDED = 32

        @JvmStatic
        @VisibleForTesting
        var addMemberListRepositoryForTest: AddMemberListRepository? = null
    }
}
