/*
 * Turns location fixes into geofence events by checking each fix against the cached geofences and
 * the latest stored event for each fence, which acts as that fence's state. processLocation
 * ignores imprecise fixes, then computes ENTRANCE, DWELL, VENUE_CONFIRMED and EXIT events, passes
 * them sorted to the app's notification handler, and schedules a submission job carrying them as
 * gzipped Base64 JSON. Last, it refreshes the geofence list from the server when the fix nears the
 * edge of the stored region. initialize must run before any other call, because services is only
 * set there.
 */
package com.ixtaren.internal.pilgrim

import android.content.Context

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.api.types.geofence.Geofence
import com.ixtaren.api.types.geofence.GeofenceEvent
import com.ixtaren.api.types.geofence.GeofenceEventType
import com.ixtaren.api.types.geofence.GeofenceType
import com.ixtaren.api.types.geofence.area.GeofenceRegion
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.data.db.tables.GeofenceEventsTable
import com.ixtaren.internal.data.db.tables.GeofencesTable
import com.ixtaren.internal.jobs.EvernoteVenueConfirmationJob
import com.ixtaren.internal.jobs.GeofenceEventSubmissionJob
import com.ixtaren.internal.models.GeofenceEventDB
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.internal.util.Base64Utils
import com.ixtaren.internal.util.LocationUtils
import com.ixtaren.internal.util.StringUtils
import com.ixtaren.internal.util.platform.PlatformLevel
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimSdkGeofenceEventNotification
import com.google.gson.reflect.TypeToken

import java.util.concurrent.TimeUnit

class GeofenceFeature : LocationProcessingFeature {
    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var services: PilgrimServiceContainer.PilgrimServices


    override fun isEnabled() = true

    override fun initialize(context: Context, engine: PilgrimEngine, services: PilgrimServiceContainer.PilgrimServices) {
        this.services = services
        services.httpFactory().addInterceptor(GeofenceCheckSumInterceptor(this))
    }

    override fun onSdkConfigurationChanged() = Unit

    override fun processLocation(context: Context, newLocation: FoursquareLocation, wakeupSource: BackgroundWakeupSource, needsEngineRestart: PilgrimEngine.NeedEngineRestart) {
        try {
            // An accuracy of exactly 300 is ignored, while 299.9 goes on to geofence checks.
            if (newLocation.accuracy >= 300) {
                services.logger().addInternalLogNote(LogLevel.DEBUG, "The hacc was too high, ignoring location for geofences feature ${newLocation.accuracy}")
                return
            }

            // Events are computed before any fetch, so geofences replaced by
            // fetchGeofencesIfNecessary only take effect from the next fix.
            val geofenceEventsForLocation = getGeofenceEventsForLocation(context, newLocation)
            sendNotifications(context, geofenceEventsForLocation)
            fetchGeofencesIfNecessary(newLocation)
        } catch (e: Exception) {
            services.logger().addInternalLogNote(LogLevel.ERROR, "Something went wrong in GeofenceManager. ", e)
            services.errorReporter().reportException(e)
        }
    }

    fun sendNotifications(context: Context, geofenceEventsToBeNotified: List<GeofenceEvent>) {
        // With no events, neither a notification nor a submission job is produced.
        if(geofenceEventsToBeNotified.isEmpty()) return

        val sortedEvents = geofenceEventsToBeNotified.sortedWith(GeofenceEventComparator)

        // A failing notification handler is reported, but the events are still submitted below.
        try {
            val notification = PilgrimSdkGeofenceEventNotification(geofenceEvents = sortedEvents)
            services.sdkOptions().notificationHandler.handleGeofenceEventNotification(context, notification)
        } catch (e: Exception) {
            services.errorReporter().reportException(e)
            services.sdkOptions().exceptionHandler.logException(e)
            services.logger().addPublicLogNote(LogLevel.ERROR, "There was an exception while handling a notification", e)

        }

        // If gzip returns null, no submission job is scheduled and the events are not sent.
        gzipAndBase64GeofenceEvents(sortedEvents)
                ?.also { serializedGeofenceEvents -> GeofenceEventSubmissionJob.newJob(serializedGeofenceEvents).schedule() }
    }

    private fun gzipAndBase64GeofenceEvents(geofenceEvents: List<GeofenceEvent>): String? {
        // The anonymous TypeToken keeps the List<GeofenceEvent> element type for serialization.
        val serializedGeofenceEvents = Fson.toJson(geofenceEvents, object : TypeToken<List<GeofenceEvent>>() {})
        return StringUtils.gzip(serializedGeofenceEvents)
                ?.let { gzippedEvents -> String(Base64Utils.encode(gzippedEvents)) }
    }

    fun getGeofenceEventsForLocation(context: Context, foursquareLocation: FoursquareLocation): List<GeofenceEvent> {
        val geofences = services.databaseProvider().getTable(GeofencesTable::class.java).cachedGeoFencesV2
        if (geofences.isEmpty()) return emptyList()

        // Dwell timing uses the fix's own time, not the wall clock.
        val currentTime = foursquareLocation.time
        // Each fence adds zero, one or two events: an entrance, an exit, or a dwell possibly
        // followed by a venue confirmation.
        return geofences.map { geofence ->
            collectGeofenceEvents(context, foursquareLocation, geofence, currentTime)
        }.flatten()
    }

    private fun collectGeofenceEvents(
            context: Context,
            location: FoursquareLocation,
            geofence: Geofence,
            currentTime: Long
    ): List<GeofenceEvent> {
        // The latest stored event decides which transition, if any, is possible now.
        val currentGeofenceEventDB = getGeofenceEvent(geofence.id, geofence.venueId)
        val geofenceEvents = mutableListOf<GeofenceEvent>()
        // A fence with a null boundary throws here, and the catch in processLocation then drops
        // the events of every fence for this fix.
        val insideGeofenceBoundary = LocationUtils.isInsideOfGeofenceBoundary(geofence.boundary!!, location)

        // Entrance fires when the fence has no stored event or its last one was EXIT, and the fix
        // is inside.
        if (shouldTriggerEntrance(currentGeofenceEventDB, insideGeofenceBoundary)) {
            storeVenueEvent(GeofenceEventType.ENTRANCE, geofence, location)
            val geofenceEvent = GeofenceEvent.fromGeofenceAndLocation(GeofenceEventType.ENTRANCE, geofence, location, UserStatesCache.getLastKnownUserStates(context))
            geofenceEvents.add(geofenceEvent)

            services.logger().addPublicLogNote(LogLevel.DEBUG, "Geofence entrance event: ${geofence.type.name} - ${geofence.venue?.name}")
        } else if (currentGeofenceEventDB != null) {
            // Dwell needs ENTRANCE as the stored state. Storing DWELL replaces that state, so
            // dwell fires at most once per visit. With dwellTime 5 and entrance at time 0, a fix
            // at 300000 ms does not fire, since the test is strict; one at 300001 ms does.
            if (wasEntered(currentGeofenceEventDB, insideGeofenceBoundary)  && hasDwellTimeElapsed(currentGeofenceEventDB, geofence, currentTime)) {
                storeVenueEvent(GeofenceEventType.DWELL, geofence, location)
                val geofenceEvent = GeofenceEvent.fromGeofenceAndLocation(GeofenceEventType.DWELL, geofence, location, UserStatesCache.getLastKnownUserStates(context))
                geofenceEvents.add(geofenceEvent)

                services.logger().addPublicLogNote(LogLevel.DEBUG, "Geofence dwell event: ${geofence.type.name} - ${geofence.venue?.name}")

                if (geofence.type == GeofenceType.VENUE) {
                    createVenueConfirmedEvent(context, location, geofence, currentGeofenceEventDB)?.let { geofenceEvents.add(it) }
                }

            } else if (shouldTriggerExit(currentGeofenceEventDB, !LocationUtils.isOutsideOfGeofenceArea(geofence.boundary, location))) {
                // Leaving drops this fence's pending confirmation jobs, so a stay that has ended
                // gets no late VENUE_CONFIRMED.
                EvernoteVenueConfirmationJob.cancelJobs(geofence.id)
                // Exit is tested with isOutsideOfGeofenceArea, not the boundary test used for
                // entrance and dwell. Any stored state but EXIT allows it.
                storeVenueEvent(GeofenceEventType.EXIT, geofence, location)
                val geofenceEvent = GeofenceEvent.fromGeofenceAndLocation(GeofenceEventType.EXIT, geofence, location,  UserStatesCache.getLastKnownUserStates(context))
                geofenceEvents.add(geofenceEvent)

                services.logger().addPublicLogNote(LogLevel.DEBUG, "Geofence exit event: ${geofence.type.name} - ${geofence.venue?.name}")
            }
        }
        return geofenceEvents
    }

    private fun wasEntered(geofenceEventDB: GeofenceEventDB, insideGeofence: Boolean): Boolean {
        // Only ENTRANCE counts here, so after DWELL or VENUE_CONFIRMED no further dwell fires for
        // that visit.
        return geofenceEventDB.geofenceEventType == GeofenceEventType.ENTRANCE && insideGeofence
    }

    private fun shouldTriggerEntrance(currentGeofenceEventDB: GeofenceEventDB?, insideGeofence: Boolean): Boolean {
        return (currentGeofenceEventDB == null || currentGeofenceEventDB.geofenceEventType == GeofenceEventType.EXIT) && insideGeofence
    }

    private fun hasDwellTimeElapsed(geofenceEventDB: GeofenceEventDB, geofence: Geofence, currentTimestamp: Long): Boolean {
        // dwellTime is in minutes and is converted to milliseconds to compare against the
        // timestamp gap.
        return currentTimestamp - geofenceEventDB.timestamp > TimeUnit.MINUTES.toMillis(geofence.dwellTime)
    }

    private fun shouldTriggerExit(geofenceEventDB: GeofenceEventDB, insideGeofence: Boolean): Boolean {
        return when (geofenceEventDB.geofenceEventType) {
            // A stored EXIT, or any other type, never yields a second exit.
            GeofenceEventType.DWELL, GeofenceEventType.ENTRANCE, GeofenceEventType.VENUE_CONFIRMED -> !insideGeofence
            else -> false
        }
    }

    /**
     * With a network, confirmation runs as a blocking request and yields an event only when it
     * succeeds. Without one, a job is scheduled and null is returned, so that result is not in
     * this batch. venueId must be non-null on that offline path.
     */
    private fun createVenueConfirmedEvent(context: Context, location: FoursquareLocation, geofence: Geofence, geofenceEventDB: GeofenceEventDB): GeofenceEvent? {
        if (geofence.type != GeofenceType.VENUE) return null
        return if (PlatformLevel.get().hasNetwork(context))
            if (confirmVenueForDwell(geofenceEventDB.venueId, location))
                // run only chains the event construction after storing; storeVenueEvent's Unit
                // result is dropped.
                storeVenueEvent(GeofenceEventType.VENUE_CONFIRMED, geofence, location).run { GeofenceEvent.fromGeofenceAndLocation(GeofenceEventType.VENUE_CONFIRMED, geofence, location, UserStatesCache.getLastKnownUserStates(context)) }
            else
                null
        else
            EvernoteVenueConfirmationJob.newJob(geofenceEventDB.venueId!!, geofence, location).schedule().run { null }
    }

    fun storeVenueEvent(geofenceEventType: GeofenceEventType, geofence: Geofence, foursquareLocation: FoursquareLocation) {
        services.databaseProvider()
                .getTable(GeofenceEventsTable::class.java).run {
                    // removeOldEvents runs before the insert for the same fence and venue ids, and
                    // the new row becomes the state read by getGeofenceEvent.
                    removeOldEvents(geofence.id, geofence.venueId)
                    insert(GeofenceEventDB(geofence.id, geofence.name, geofence.venueId, geofenceEventType, geofence.type, foursquareLocation.time, foursquareLocation))
                }
    }

    /**
     * When several rows match, only the first returned by the table is used.
     */
    fun getGeofenceEvent(geofenceId: String, venueId: String?) = services.databaseProvider()
            .getTable(GeofenceEventsTable::class.java)
            .getGeofenceEventByGeofenceId(geofenceId, venueId)
            .firstOrNull()

    fun fetchGeofencesIfNecessary(locToUse: FoursquareLocation) {
        // Without a stored region, no fetch is ever attempted from here.
        val currentGeofenceAreaJson = services.sdkPreferences().currentGeofenceArea ?: return
        val geofenceRegion = Fson.fromJson(currentGeofenceAreaJson, object : TypeToken<GeofenceRegion>() {})

        if (geofenceRegion != null && LocationUtils.isCloseToEdgeOfGeofenceRegion(geofenceRegion, locToUse)) {
            try {
                // The request blocks the calling thread, and the stored checksum is sent with it.
                services.requestExecutor().submitBlocking(Requests.get().fetchGeofences(locToUse, services.sdkPreferences().geofenceChecksum))
                        .actualResponse
                        ?.let { fetchGeofencesResponse ->
                            services.sdkPreferences().currentGeofenceArea = Fson.toJson(fetchGeofencesResponse.area, object : TypeToken<GeofenceRegion>() {})

                            fetchGeofencesResponse.geofences?.let {
                                loadNewGeofences(it)
                                services.logger().addInternalLogNote(LogLevel.INFO, "New geofences successfully fetched")
                            }
                        }
            } catch (e: Exception) {

                // The stored region is left unchanged on failure, so the next fix near the edge
                // tries again.
                services.logger().addInternalLogNote(LogLevel.INFO, "Unable to download new geofences after exiting region")
            }
        }
    }

    fun loadNewGeofences(geofenceList: List<Geofence>) {
        val geofenceEventsTable = services.databaseProvider().getTable(GeofenceEventsTable::class.java)

        services.databaseProvider().getTable(GeofencesTable::class.java).apply {
            // The geofence table is fully replaced rather than merged.
            clear()
            insertAll(geofenceList)
        }

        // Runs after the new fences are inserted, so stored events for fences that no longer exist
        // can be pruned.
        geofenceEventsTable.removeNonExistingGeofences()
    }

    /**
     * Returns true only when the request succeeds and its response says the geofence is confirmed.
     * Missing inputs, an error response or an exception all give false.
     */
    fun confirmVenueForDwell(venueId: String?, foursquareLocation: FoursquareLocation?): Boolean {
        if (venueId != null && foursquareLocation != null) {
            try {
                val result = services.requestExecutor().submitBlocking(Requests.get().confirmGeofence(foursquareLocation, venueId))
                if (result.isSuccessful) {
                    services.logger().addInternalLogNote(LogLevel.INFO, "Confirming venue (id: $venueId) for geofence: Successful Geofence confirmation search call")
                    // A missing response counts as not confirmed.
                    return result.actualResponse?.isGeofenceConfirmed ?: false
                } else {
                    services.logger().addInternalLogNote(LogLevel.DEBUG, "There was error for venue (id: $venueId) in geofence confirmation ${result.foursquareError}")
                }
            } catch (e: Exception) {
                services.logger().addInternalLogNote(LogLevel.DEBUG, "There was error in geofence confirmation")
            }
        } else {
            services.logger().addInternalLogNote(LogLevel.DEBUG, "Cannot confirm venue for dwell\nVenueID: $venueId \nLocation : $foursquareLocation")
        }
        return false
    }

    fun clearGeofencesAndEvents() {
        // Clearing the region also stops fetchGeofencesIfNecessary until a fetch response stores a
        // new one.
        services.sdkPreferences().currentGeofenceArea = null
        services.databaseProvider().getTable(GeofencesTable::class.java).clear()
        services.databaseProvider().getTable(GeofenceEventsTable::class.java).clear()
    }

    override fun clear(context: Context) {
        clearGeofencesAndEvents()
    }

}
