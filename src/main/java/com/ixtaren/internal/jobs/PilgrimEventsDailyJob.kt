/*
 * Runs the daily event report. schedule registers a one-day periodic request, and each run builds
 * a PilgrimEventManager from the service container, which fills two of its parameters, then calls
 * createReportAndSubmit.
 */
package com.ixtaren.internal.jobs

import android.content.Context
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import com.ixtaren.pilgrim.PilgrimEventManager
import java.util.concurrent.TimeUnit

/** Once a day drops expired SDK events and submits the stored ones. */
class PilgrimEventsDailyJob : Job() {
    override fun onRunJob(params: Params): Result {
        submitReport(context)
        return Result.SUCCESS
    }

    fun submitReport(context: Context) {
        val services = CompletePilgrimServices.get()
        PilgrimEventManager(context, services, services, Requests.get()).createReportAndSubmit(true)
    }

    companion object {
        const val TAG = "PilgrimEventsDailyJob"

        @JvmStatic
        fun schedule() {
            // setUpdateCurrent replaces a request already scheduled under this tag, so calling
            // schedule again still leaves a single daily job.
            JobRequest.Builder(TAG).setPeriodic(TimeUnit.DAYS.toMillis(1)).setUpdateCurrent(true).build().schedule()
        }
    }
}
