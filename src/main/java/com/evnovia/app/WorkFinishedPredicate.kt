/*
 * Returns true once a WorkInfo reaches a finished state: succeeded, failed or cancelled.
 */
package com.evnovia.app

import androidx.work.WorkInfo

internal class WorkFinishedPredicate {
    suspend operator fun invoke(info: WorkInfo) = info.state.isFinished
}
