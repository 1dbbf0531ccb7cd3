/*
 * Produces team member rows for a team id as a flow that re-runs the row query whenever the
 * profile content URI signals a change. The default query reads the team's member ids from
 * TeamsController, maps each id to a row, and requests public profiles for those members. Tests
 * can swap the whole query, or its parts through productionQueryRows.
 */
package com.norvibex.lanvodex.Profile

import androidx.annotation.VisibleForTesting

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.contacts.TeamsController

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/**
 * Reactive [TeamProfileRepository] backed by ContentProfileURI.
 * Every profile change triggers here to re-query the team member rows.
 */
class ControllerTeamProfileRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val queryRows: (String) -> List<TeamMemberRow> =
        productionQueryRows(TeamMemberRowMapper())
) : TeamProfileRepository {

    companion object {

        private val logger = RVLog("TeamProfileRepository")

        /**
         * An unknown team id yields an empty member list, which gives empty rows and skips the
         * profile fetch.
         */
        @VisibleForTesting
        internal fun productionQueryRows(
            mapper: TeamMemberRowMapper = TeamMemberRowMapper(),
            getMembers: (String) -> List<String> = { teamId ->
                TeamsController.getInstance().getTeamForTeamId(teamId)?.members ?: emptyList()
                           } ,
            fetchProfiles: (List<String>) -> Unit = { members ->
                ProfilesController.getInstance().fetchPublicProfile(members.toTypedArray(), null)
            }
        ): (String) -> List<TeamMemberRow> = { teamId ->
            val membersList = getMembers(teamId)
            val rows = membersList.map { mapper.map(it) }
            if(membersList.isNotEmpty()){
                fetchProfiles(membersList)
            }
            rows
        }
    }

    override fun memberRows(teamId: String): Flow<List<TeamMemberRow>> {
        val changeTicks = ChangeSignalFlow.changeTicks(
            observedUris = listOf(ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI, false))
        )
        // On each change tick this runs queryRows(teamId) on io, and that result becomes the next
        // emitted row list.
        return ChangeSignalFlow.resilientTickedQuery(
            changeTicks,
            logger = logger,
            io = io,
            query = { queryRows(teamId) }
        )
    }
}
