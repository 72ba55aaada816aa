/*
 * Maps the job library's tags to new job objects; an unknown tag gives null, so no job is created
 * for it here.
 */
package com.ixtaren.internal.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class PilgrimJobCreator : JobCreator {
    override fun create(tag: String): Job? = when (tag) {
        GeofenceEventSubmissionJob.TAG -> GeofenceEventSubmissionJob()
        EvernoteVenueConfirmationJob.TAG -> EvernoteVenueConfirmationJob()
        PilgrimEventsDailyJob.TAG -> PilgrimEventsDailyJob()
        else -> null
    }
}
