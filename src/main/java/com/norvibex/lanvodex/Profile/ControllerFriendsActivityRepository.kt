/*
 * Loads friend profiles over the network and turns them into display rows, running the work on the
 * injected dispatcher. loadFriendProfiles hands the ids and a bridge delegate to fetchProfiles,
 * suspends until the delegate reports a list, then orders it with FriendsComparator and removes
 * privacy-mode profiles. The delegate gathers profiles from the JSON callbacks and delivers a copy
 * on status 200, or an empty list on any other status or on error. mapRows converts loaded
 * profiles through a FriendRowMapper that uses the same contact check as the sort.
 */
package com.norvibex.lanvodex.Profile

import android.os.Build
import android.text.TextUtils
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.ContactsController
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Controller-backed FriendsActivityRepository.
 *
 * Fetches friend profiles through the injected `fetchProfiles` call (by default
 * `ProfilesController`), sorts contacts first and then by display name, and
 * drops profiles that have privacy mode enabled.
 */
class ControllerFriendsActivityRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val fetchProfiles: (List<String>, RVNetClientDelegate) -> Unit = { ids, delegate ->
        ProfilesController.getInstance().getProfilesForUserIds(ids, delegate)
    },
    private val isContact: (String) -> Boolean = { contactId ->
        ContactsController.getInstance().isContact(contactId)
    },
    private val myUserId: () -> String = {
        SessionManager.getInstance().getUserId()
    },
) : FriendsActivityRepository {

    // Shares the isContact lambda with FriendsComparator, so row mapping and sorting agree on who
    // counts as a contact.
    private val mapper = FriendRowMapper(isContact = isContact)

    override suspend fun loadFriendProfiles(friendIds: List<String>): List<Profile> =
        withContext(io) {
            // Bridges the callback API into a suspension; the isActive guard skips resuming after
            // cancellation or after an earlier result, since a second resume on the same
            // continuation would throw.
            val raw: List<Profile> = suspendCancellableCoroutine { cont ->
                fetchProfiles(
                    friendIds,
                    FriendProfilesBridgeDelegate(myUserId = myUserId) { profiles ->
                        if (cont.isActive) cont.resume(profiles)
                    },
                )
            }
            // Sort: contacts first, then by displayName ascending.
            val sorted: List<Profile> = raw.sortedWith(FriendsComparator(isContact))
            // Filtering after sorting keeps the sorted order for the profiles that remain.
            sorted.filterNot { it.hasAccountFlag("user_privacy_mode_enabled") }
        }

    override suspend fun mapRows(profiles: List<Profile>): List<FriendRow> =
        withContext(io) { profiles.map(mapper::map) }

    /**
     * Inner delegate that turns the `/profiles` JSON callback into a
     * `List<Profile>` for the suspending side.
     */
    private class FriendProfilesBridgeDelegate(
        private val myUserId: () -> String,
        private val onResult: (List<Profile>) -> Unit,
    ) : SimpleRVNetClientDelegate() {

        /**
         * Accumulates across every didReceiveJSONObject call for this request and is read only
         * when the request completes.
         */
        private val friendsList: ArrayList<Profile> = ArrayList()

        override fun didReceiveJSONObject(request: SessionManagerRequest, json: JSONObject) {
            // API 24+ uses Utils.processProfiles(JSONObject, Consumer<Profile>); below that
            // we walk the `profiles` array directly and skip our own profile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Which profiles reach the list on this path is decided by Utils.processProfiles.
                Utils.processProfiles(json) { profile ->
                    friendsList.add(profile)
                }
            } else {
                val profileArray: JSONArray? = json.optJSONArray("profiles")
                if (profileArray != null) {
                    for (i in 0 until profileArray.length()) {
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole response.
                        val obj = profileArray.optJSONObject(i) ?: continue
                        val profile = Profile(obj)
                        // Drops the signed-in user's own profile; myUserId is evaluated once per
                        // entry.
                        if (!TextUtils.equals(profile.userId, myUserId())) {
                            friendsList.add(profile)
                        }
                    }
                }
            }
        }

        override fun didSucceedWithStatusCode(
            request: SessionManagerRequest,
            statusCode: Int,
            response: String?,
        ): SessionManager.RequestResult? {
            // Only status 200 delivers the gathered profiles, for example a 204 yields an empty
            // list even if JSON arrived; the copy keeps later additions out of the delivered list.
            val delivered: List<Profile> = if (statusCode == 200) ArrayList(friendsList) else emptyList()
            onResult(delivered)
            return null
        }

        override fun didFailWithError(
            request: SessionManagerRequest,
            error: String?,
            statusCode: Int,
        ) {
            // Errors also resolve with an empty list, so callers cannot tell a failure from having
            // no friends.
            onResult(emptyList())
        }

        private companion object {
            private val logger = RVLog("FriendsActivityRepository")
            fun getLogger(): RVLog = logger
        }
    }

    /**
     * Comparator ordering: contacts before non-contacts, then displayName
     * ascending, compared case-insensitively.
     */
    private class FriendsComparator(
        private val isContact: (String) -> Boolean,
    ) : Comparator<Profile> {
        /**
         * Contacts sort before non-contacts, and ties are broken by case-insensitive name; for
         * example, contact "zed" versus non-contact "Amy" returns -1, and two non-contacts "amy"
         * and "Bob" compare as negative.
         */
        override fun compare(lhs: Profile, rhs: Profile): Int {
            val lhsIsContact = isContact(lhs.userId)
            val rhsIsContact = isContact(rhs.userId)
            if (lhsIsContact && rhsIsContact) {
                return lhs.displayName.compareTo(rhs.displayName, ignoreCase = true)
            }
            if (lhsIsContact) return -1
            if (rhsIsContact) return 1
            return lhs.displayName.compareTo(rhs.displayName, ignoreCase = true)
        }
    }
}
