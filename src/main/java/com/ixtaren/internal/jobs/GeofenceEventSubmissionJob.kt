/*
 * Queues and sends a serialized string of geofence events. newJob stores the string in the extras,
 * and submit posts it through the shared RequestExecutor, blocking the job's thread.
 */
package com.ixtaren.internal.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import java.util.concurrent.TimeUnit

/** Sends gzipped, Base64-encoded geofence events to the server once a network is there. */
class GeofenceEventSubmissionJob : Job() {
    override fun onRunJob(params: Params): Result = submit(params.extras)

    fun submit(extras: PersistableBundleCompat): Result {
        // A missing extra sends an empty events string.
        val events = extras.getString(EXTRA_EVENTS, "")
        val result = CompletePilgrimServices.get().requestExecutor().submitBlocking(Requests.get().submitGeofenceEvents(events))
        // RESCHEDULE makes the job library run the job again later, so a failed post is retried
        // with the same events.
        return if (result.isSuccessful) Result.SUCCESS else Result.RESCHEDULE
    }

    companion object {
        const val TAG = "GeofenceEventSubmissionJob"
        private const val EXTRA_EVENTS = "events"

        @JvmStatic
        fun newJob(serializedEvents: String): JobRequest = JobRequest.Builder(TAG)
                .setExtras(PersistableBundleCompat().apply { putString(EXTRA_EVENTS, serializedEvents) })
                .setExecutionWindow(1, TimeUnit.MINUTES.toMillis(1))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .build()
    }
}
