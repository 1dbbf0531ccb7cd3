/*
 * Implements AgeSignalsManager by replaying scripted replies. Each method takes the next entry
 * from its own queue and returns it as an already completed task, which fails if the entry is an
 * Exception. Counters record how often each method ran.
 */
package com.norvibex.lanvodex.billing

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult

class ScriptedAgeSignalsManager(
        accessSteps: List<Any>,
        checkSteps: List<Any> = emptyList()
) : AgeSignalsManager {

    /**
     * These are copies of the step lists, so consuming steps never changes the caller's lists.
     */
    private val access = accessSteps.toMutableList()
    private val check = checkSteps.toMutableList()

    @Volatile
    var accessCalls: Int = 0
        private set

    @Volatile
    var checkCalls: Int = 0
        private set

    override fun requestAgeSignalsAccess(
            request: AgeSignalsAccessRequest
    ): Task<AgeSignalsAccessResult> {
        accessCalls++
        return next(access, "requestAgeSignalsAccess")
    }

    override fun checkAgeSignals(
            request: AgeSignalsRequest
    ): Task<AgeSignalsResult> {
        checkCalls++
        return next(check, "checkAgeSignals")
    }

    private fun <T> next(steps: MutableList<Any>, methodName: String): Task<T> {
        if (steps.isEmpty()) {
            // With no steps at all, the task fails and names the method. For example, leaving
            // checkSteps at its empty default gives "checkAgeSignals was not scripted".
            return Tasks.forException(IllegalStateException("$methodName was not scripted"))
        }

        // The last remaining step is kept and repeated for every further call.
        val step = if (steps.size == 1) {
            steps[0]
        } else {
            steps.removeAt(0)
        }

        // For example, the steps [error, result] give a failed task first, then that result on
        // every later call.
        return when (step) {
            is Exception -> Tasks.forException(step)
            else -> {
                @Suppress("UNCHECKED_CAST")
                Tasks.forResult(step) as Task<T>
            }
        }
    }
}
