package com.norvibex.lanvodex.Profile

import kotlinx.coroutines.flow.Flow

/**
 * Provides the member rows of a team profile.
 */
interface TeamProfileRepository {

    /** Team member rows for [teamId]. */
    fun memberRows(teamId: String): Flow<List<TeamMemberRow>>

}
