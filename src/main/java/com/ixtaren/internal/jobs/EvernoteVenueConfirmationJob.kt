/*
 * Schedules and runs the delayed venue confirmation for a geofence dwell. newJob packs the venue
 * id, and the geofence and location as JSON, into the job extras. When the job library runs the
 * job, confirm decodes them and asks the engine's GeofenceFeature to confirm the venue. If it
 * does, one VENUE_CONFIRMED event is stored and sent. cancelJobs drops pending requests by
 * geofence id.
 */
package com.ixtaren.internal.jobs

import android.content.Context
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.api.types.geofence.Geofence
import com.ixtaren.api.types.geofence.GeofenceEvent
import com.ixtaren.api.types.geofence.GeofenceEventType
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.pilgrim.GeofenceFeature
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.internal.pilgrim.UserStatesCache
import java.util.concurrent.TimeUnit

/** Confirms a dwelt-in venue once a network is there; if confirmed, stores and notifies VENUE_CONFIRMED. */
class EvernoteVenueConfirmationJob : Job() {
    override fun onRunJob(params: Params): Result = confirm(context, params.extras)

    fun confirm(context: Context, extras: PersistableBundleCompat): Result {
        // A missing venue id reads as an empty string, while a missing or unparseable geofence or
        // location extra makes the !! throw.
        val venueId = extras.getString(EXTRA_VENUE_ID, "")
        val geofence = Fson.fromJson(extras.getString(EXTRA_GEOFENCE, null), Geofence::class.java)!!
        val location = Fson.fromJson(extras.getString(EXTRA_LOCATION, null), FoursquareLocation::class.java)!!
        // first() throws if the engine has no GeofenceFeature, but PilgrimEngine always builds
        // one.
        val feature = PilgrimEngine.get().locationFeatures.filterIsInstance<GeofenceFeature>().first()
        if (feature.confirmVenueForDwell(venueId, location)) {
            val type = GeofenceEventType.VENUE_CONFIRMED
            feature.storeVenueEvent(type, geofence, location)
            feature.sendNotifications(context, listOf(GeofenceEvent.fromGeofenceAndLocation(type, geofence, location,
                    UserStatesCache.getLastKnownUserStates(context))))
        }
        // The result is SUCCESS whether or not the venue was confirmed, so an unconfirmed run is
        // not scheduled again.
        return Result.SUCCESS
    }

    companion object {
        const val TAG = "EvernoteVenueConfirmationJob"
        private const val EXTRA_VENUE_ID = "venueId"
        private const val EXTRA_GEOFENCE = "geofence"
        private const val EXTRA_LOCATION = "location"

        @JvmStatic
        fun newJob(venueId: String, geofence: Geofence, location: FoursquareLocation): JobRequest = JobRequest.Builder(TAG)
                .setExtras(PersistableBundleCompat().apply {
                    putString(EXTRA_VENUE_ID, venueId)
                    putString(EXTRA_GEOFENCE, Fson.toJson(geofence))
                    putString(EXTRA_LOCATION, Fson.toJson(location))
                })
                .setExecutionWindow(1, TimeUnit.MINUTES.toMillis(15))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .build()

        @JvmStatic
        fun cancelJobs(geofenceId: String) {
            JobManager.instance().getAllJobRequestsForTag(TAG)
                    .filter { Fson.fromJson(it.extras.getString(EXTRA_GEOFENCE, null), Geofence::class.java)?.id == geofenceId }
                    .forEach { JobManager.instance().cancel(it.jobId) }
        }
    }
}
