/*
 * Turns each incoming location fix into stored location history, a motion state and, when
 * warranted, visit arrival, departure or backfill actions, and stores activity-transition events.
 * processLocation checks that the SDK is enabled and runs handleLocation under a lock.
 * handleLocation filters the fix, feeds it to a freshly built speed strategy, and derives a
 * trigger from the before-and-after motion states and geofence exits. It then stores the fix,
 * maintains the mall-mode trail, dispatches the trigger to the visit handler, saves settings and
 * prunes old rows. State lives in memory (mallLocationTrail, mallVisitId) and in sdkPreferences
 * (stopped-exit time, failed-request counters). initialize must run before any processing, because
 * context, engine and visitHandler are lateinit.
 */
package com.ixtaren.internal.pilgrim

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.api.types.GoogleMotionReading
import com.ixtaren.internal.api.types.LocationAuthorization
import com.ixtaren.internal.api.types.StopDetectionAlgorithm
import com.ixtaren.internal.clustering.RegionAggregator
import com.ixtaren.internal.data.db.tables.BatteryWatcherTable
import com.ixtaren.internal.data.db.tables.BeaconTrailsTable
import com.ixtaren.internal.data.db.tables.LocationHistoryTable
import com.ixtaren.internal.data.db.tables.RegionHistoryTable
import com.ixtaren.internal.data.db.tables.TransitionActivityTable
import com.ixtaren.internal.data.db.tables.WifiTrailsTable
import com.ixtaren.internal.exceptions.ForcedFailException
import com.ixtaren.internal.models.LocationHistoryPoint
import com.ixtaren.internal.models.TransitionActivityTrailPoint
import com.ixtaren.internal.stopdetection.BaseSpeedStrategy
import com.ixtaren.internal.stopdetection.BaseSpeedStrategy.MotionState
import com.ixtaren.internal.util.AndroidUtil
import com.ixtaren.internal.util.DateTimeUtils
import com.ixtaren.internal.util.DistanceUtils
import com.ixtaren.internal.util.PilgrimApiUtils
import com.ixtaren.internal.util.PilgrimEngineUtils
import com.ixtaren.internal.util.StringUtils
import com.ixtaren.pilgrim.LocationType
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimForegroundService
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.PilgrimSdkBackfillNotification
import com.ixtaren.pilgrim.Visit
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult

import java.text.DateFormat
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.abs

/**
 * Serves both location and motion processing. Most dependencies are taken from the service
 * container at construction; the Android context, engine and visit handler arrive later through
 * initialize.
 */
internal class PlaceDetectionFeature(private val services: PilgrimServiceContainer.PilgrimServices) : LocationProcessingFeature, MotionProcessingFeature {

    /**
     * Passed to visitHandler.onDeparture as the label of the feature that detected the departure.
     */
    private val featureName = "placeDetection"

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException. clearOldData
     * uses this field rather than a context parameter.
     */
    private lateinit var context: Context
    private lateinit var engine: PilgrimEngine
    private val wifiScanManager = services.wifiManager()
    private lateinit var visitHandler: VisitHandler
    private val logger = services.logger()
    private val settings = services.settings()
    private val sdkPreferences = services.sdkPreferences()
    private val api = services.api()
    private val databaseProvider = services.databaseProvider()
    private val sdkOptions = services.sdkOptions()
    private val errorReporter = services.errorReporter()
    /**
     * Visit id captured when the first point of a mall trail is added. It is sent with the trail
     * through multiStop and reset to null after every send attempt.
     */
    private var mallVisitId: String? = null

    // serializes location processing
    private val lock = Object()

    fun getServices(): PilgrimServiceContainer.PilgrimServices {
        return services
    }

    /**
     * Logger and visit handler come from the services argument, not from the constructor field.
     */
    override fun initialize(context: Context, engine: PilgrimEngine, services: PilgrimServiceContainer.PilgrimServices) {
        services.logger().addInternalLogNote(LogLevel.DEBUG, "Initializing Place Detection")
        this.context = context
        this.engine = engine
        this.visitHandler = PilgrimVisitHandler(context, services, services.visitNotificationService())
    }

    /**
     * Runs only when state-machine stop detection is off, so the two stop detectors never both act
     * on the same fix.
     */
    override fun isEnabled(): Boolean {
        return !services.settings().shouldUseStateMachineStopDetection()
    }

    /**
     * Any exception from handleLocation is reported and written into the log entry, so the entry
     * is still finished and stored. The restart flag is only noted here; acting on it is left to
     * the caller.
     */
    override fun processLocation(context: Context, newLocation: FoursquareLocation, wakeupSource: BackgroundWakeupSource, needsEngineRestart: PilgrimEngine.NeedEngineRestart) {
        val entry = logger.createLogEntry(context)

        if (sdkPreferences.isEnabled) {
            try {
                synchronized(lock) {
                    handleLocation(context, newLocation, entry, wakeupSource, needsEngineRestart)
                }
            } catch (e: Exception) {
                errorReporter.reportException(e)
                entry.addNote("Error: " + StringUtils.stackTraceToString(e))
            }
        } else {
            entry.addNote("Radar is off, will not run.")
            engine.start(context, false)
        }

        if (needsEngineRestart.needsEngineRestart()) {
            entry.addNote("Will restart radar service to implement updated attributes.")
        }

        val workFinished = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(System.currentTimeMillis())
        entry.addNote("Finishing up work at: $workFinished")
        logger.addLogItem(entry)
    }

    private fun handleLocation(context: Context, newLocation: FoursquareLocation, entry: PilgrimLogEntry, wakeupSource: BackgroundWakeupSource, restart: PilgrimEngine.NeedEngineRestart) {
        val motionReading = services.signalCollector().motionReading
        val locationAuthorization = AndroidUtil.getCurrentLocationAuthorization(context)
        // A fix with an accuracy value of 500 or more is stored as a moving row and never reaches
        // the speed strategy. It cannot change motion state or fire a visit event, and this early
        // return also skips settings.save and clearOldData.
        if (newLocation.accuracy >= 500) {
            entry.addNote("The hacc was too high, ignoring location " + newLocation.accuracy)
            saveMovingLocation(newLocation, motionReading, wakeupSource, locationAuthorization)
            return
        }

        // Future-dated and stale fixes are only noted in the log; they are still processed.
        if (newLocation.time > System.currentTimeMillis()) {
            entry.addNote("The location is from the future! " + PilgrimEngineUtils.getLocationDateTime(newLocation))
        } else if (System.currentTimeMillis() - newLocation.time > TimeUnit.MINUTES.toMillis(2)) {
            entry.addNote("This location is more than 2 minutes old, why did we get it? " + PilgrimEngineUtils.getLocationDateTime(newLocation))
        }

        services.locationManager().getCurrentLocationLowPower(context)?.let {
            // Flagged only when the two fixes are more than 5000 apart and taken within 5 minutes
            // of each other. The check is logging only.
            if (DistanceUtils.distanceBetween(it, newLocation) > 5000 && abs(it.time - newLocation.time) < TimeUnit.MINUTES.toMillis(5)) {
                entry.addNote("This new location was more than 5k from the coarse lat/lng from the network provider.")
            }
        }

        val searchHelper = SearchHelper(context, settings, newLocation)

        // check battery on every update
        val battery = searchHelper.battery

        val batteryOk = searchHelper.batteryOk

        restart.setOnlyIfTrue(if (batteryOk) {
            PilgrimEngineUtils.handleBatteryOk(settings, entry)
        } else {
            PilgrimEngineUtils.handleBatteryLow(settings, entry)
        })

        var trigger: String? = null

        // A strategy is built on every call from the configured algorithm.
        val strategy = services.speedStrategyFactory().buildSpeedStrategy(context, settings.stopDetectionAlgo)

        // motionState is read before addLocation, so it holds the previous state while
        // strategy.motionState afterwards holds the new one. determineTrigger, the mode-change
        // note and updateForegroundService all depend on this order.
        val locationValidityResult = strategy.shouldUseLatestLocation(newLocation, services)
        val motionState = strategy.motionState

        // Only a fix that passes the strategy's checks, with background location permission
        // granted, updates motion. Otherwise it is stored as a moving row and trigger stays null,
        // so no exit or arrival can fire.
        if (locationValidityResult.isValid && AndroidUtil.hasBackgroundLocationPermission(context)) {

            // important! feed this location into the speed strategy.
            strategy.addLocation(newLocation, motionReading, wifiScanManager.getWifiPointsIfValid(), services)
            strategy.save(context, logger)

            // Trigger detection uses the smoothed position, but saveLocation below stores the raw
            // fix.
            val smoothedLocation = strategy.currentSmoothedLocation!!

            trigger = determineTrigger(smoothedLocation, strategy.motionState, motionState, entry)

            if (strategy.motionState.isMoving() && !motionState.isMoving()) {
                entry.addNote("Going to the moving state. Speed is " + strategy.currentSpeed + " and the current threshold is " + settings.stopDetect?.getHighThres())
            }

            // if we ever get a large kph, print out the debug info
            if (strategy.currentSpeed > 10000) {
                entry.addNote("Speed is crazy high, these were the last two locations: ")
                entry.addNote(strategy.debugInfo)
            }

            saveLocation(
                    newLocation,
                    trigger,
                    motionReading,
                    wakeupSource,
                    locationAuthorization
            )

            // While mall mode is on, up to 360 points (6 * 60) are collected, and the 361st and
            // later fixes are not added. When mall mode is turned off, the whole trail is sent
            // once. The finally block clears it even if the send fails, so a failed trail is not
            // retried.
            if (settings.shouldCollectMallModeTrails()) {
                if (settings.isMallModeEnabled && mallLocationTrail.size < 6 * 60) {
                    // The visit id is taken only when the trail starts; it stays null when there
                    // is no current visit.
                    if (mallLocationTrail.isEmpty()) {
                        val visit = Visit.getCurrentVisit(context)
                        if (visit != null) {
                            mallVisitId = visit.pilgrimVisitId
                        }
                    }
                    val point = LocationHistoryPoint(
                        newLocation,
                        trigger,
                        wifiScanManager.getWifiScanResultsFromDatabase(newLocation.time),
                        motionReading,
                        true,
                        wakeupSource,
                        locationAuthorization
                    )
                    mallLocationTrail.add(point)
                    logger.addInternalLogNote(LogLevel.DEBUG, "Adding point to mall location trail list: ${mallLocationTrail.size} points")
                } else if (!settings.isMallModeEnabled && mallLocationTrail.isNotEmpty()) {
                    logger.addInternalLogNote(LogLevel.DEBUG, "Sending complete mall location trail to server.")
                    try {
                        val modifiedTrail = PilgrimApiUtils.getTrailForApi(settings, mallLocationTrail)
                        // The first point's location is passed as the anchor for the whole trail.
                        api.multiStop(mallLocationTrail[0].location, mallVisitId, modifiedTrail)
                    } catch (e: Exception) {
                        errorReporter.reportException(e)
                        logger.addInternalLogNote(LogLevel.DEBUG, "Multi-stop endpoint request FAILED.")
                    } finally {
                        mallLocationTrail.clear()
                        mallVisitId = null
                    }
                }
            }
            updateForegroundService(context, motionState, strategy.motionState)
        } else {
            saveMovingLocation(newLocation, motionReading, wakeupSource, locationAuthorization)

            if (AndroidUtil.hasBackgroundLocationPermission(context)) {
                entry.addNote("Not using this location for speed - " + locationValidityResult.name + ". It failed the sanity checks. " + PilgrimEngineUtils.getLocationDateTime(newLocation) + ".")
            }
        }

        // This runs on both paths; when no trigger was set, the entry shows the motion status as
        // "sample".
        recordLocationDetails(entry, newLocation, trigger, strategy, battery)

        // An exit departs the current visit and a forced stop records an arrival. Otherwise, a
        // stopped device gets a chance to backfill a visit that has no id.
        if (EXIT_TRIGGER == trigger) {
            val currentVisit = Visit.getCurrentVisit(context)
            if (currentVisit != null) {
                visitHandler.onDeparture(currentVisit, newLocation, featureName, entry)
            } else {
                logger.addPublicLogNote(LogLevel.DEBUG, "User exited but their current visit was corrupted.")
                entry.addNote("The current visit is null?")

                // Without a visit, clearing the region stops determineTrigger from treating every
                // later fix as inside a geofence. That lets a new forced stop fire.
                settings.stopRegion = null
            }
        } else if (FORCED_STOP_TRIGGER == trigger) {
            // EMA is passed here whatever settings.stopDetectionAlgo holds.
            visitHandler.onArrival(newLocation, entry, restart, StopDetectionAlgorithm.EMA)
        } else if (strategy.motionState === MotionState.STOPPED) {

            // check if this current visit needs to be filled in
            fillInFailedStop(context, Visit.getCurrentVisit(context), entry, batteryOk)
        }

        // persist settings
        settings.save(context)

        logMotionState(context, motionState, strategy, trigger, entry)

        // clear out old trail data
        clearOldData()
    }

    /**
     * Builds one multi-line note; previousState is the state from before addLocation.
     */
    private fun logMotionState(context: Context, previousState: MotionState, strategy: BaseSpeedStrategy, trigger: String?, entry: PilgrimLogEntry) {
        val ret = StringBuilder()

        ret.append("Previous State: ").append(previousState).append('\n')

        ret.append("Current State: ").append(strategy.motionState).append('\n')

        if (trigger != null) {
            ret.append("Trigger: ").append(trigger).append('\n')
        }

        val currentVisit = Visit.getCurrentVisit(context)
        ret.append("Current Visit: ")
        if (currentVisit != null) {
            // Shows the venue name when there is a venue, otherwise the visit type.
            ret.append(if (currentVisit.venue == null) currentVisit.type.toString() else currentVisit.venue!!.name)
            ret.append("\n")
        } else {
            ret.append("None").append("\n")
        }
        val region = settings.stopRegion
        if (region != null) {
            ret.append("Currently monitoring region around: " + region.getLat() + ", " + region.getLng())
        } else {
            ret.append("Not monitoring a region")
        }

        entry.addNote(ret.toString())
    }

    /**
     * Location, wifi and beacon rows older than 24 hours are pruned on every valid-accuracy fix,
     * and a battery sample is taken.
     */
    private fun clearOldData() {
        // clear everything older than a day
        val threshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        databaseProvider.getTable(LocationHistoryTable::class.java).clearOldLocations(threshold)
        databaseProvider.getTable(WifiTrailsTable::class.java).clearOldWifiScans(threshold)
        databaseProvider.getTable(BeaconTrailsTable::class.java).clearOldBeaconScans(threshold)
        databaseProvider.getTable(BatteryWatcherTable::class.java).takePeriodicBatterySample(context, sdkPreferences)
        val regionTable = databaseProvider.getTable(RegionHistoryTable::class.java)
        // toDays truncates, so region aggregation runs only once two whole days have passed. For
        // example, 47 hours gives 1, which is not greater than 1, and the step is skipped; 48
        // hours gives 2, and it runs.
        if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - sdkPreferences.lastRegionUpdate) > 1) {
            val lastItems = regionTable.regionHistory
            val regions = RegionAggregator.calculateRegions(lastItems)
            RegionAggregator.saveRegions(context, regions)
            sdkPreferences.setLastRegionUpdate(System.currentTimeMillis())
            regionTable.clearOldHistoryItems()
        }
    }

    /**
     * Wifi scans are attached for a forced-stop fix or when signal history logging is on. The
     * fifth insert argument is true here, whereas saveMovingLocation passes false.
     */
    private fun saveLocation(location: FoursquareLocation, trigger: String?, motionReading: GoogleMotionReading, wakeupSource: BackgroundWakeupSource, locationAuthorization: LocationAuthorization) {
        val locationTable = databaseProvider.getTable(LocationHistoryTable::class.java)
        locationTable.insert(
                location,
                if (FORCED_STOP_TRIGGER == trigger || settings.isSignalHistoryLoggingEnabled)
                    wifiScanManager.getWifiScanResultsFromDatabase(location.time)
                else
                    null,
                trigger,
                motionReading,
                true,
                wakeupSource,
                locationAuthorization
        )

        val regionTable = databaseProvider.getTable(RegionHistoryTable::class.java)
        val timestamp = regionTable.getMostRecentTimestamp()
        // toMinutes truncates. For example, if the last region row was 14 min 59 s ago this gives
        // 14 and nothing is inserted, while at exactly 15 minutes the fix is inserted.
        val lastLocationWasAWhileAgo = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - timestamp) >= 15

        // only insert region locations every 15 mins
        if (lastLocationWasAWhileAgo) {
            regionTable.insert(location)
        }
    }

    /**
     * Stores a fix that did not update motion: no trigger, false for the fifth argument, and wifi
     * scans only when signal history logging is on.
     */
    private fun saveMovingLocation(location: FoursquareLocation, motionReading: GoogleMotionReading, wakeupSource: BackgroundWakeupSource, locationAuthorization: LocationAuthorization) {
        val locationTable = databaseProvider.getTable(LocationHistoryTable::class.java)
        locationTable.insert(
                location,
                if (settings.isSignalHistoryLoggingEnabled)
                    wifiScanManager.getWifiScanResultsFromDatabase(location.time)
                else
                    null,
                null,
                motionReading,
                false,
                wakeupSource,
                locationAuthorization
        )
    }

    /**
     * Kept only in memory, so a trail in progress is lost if this object is recreated.
     */
    private val mallLocationTrail = ArrayList<LocationHistoryPoint>()

    /**
     * Checks run in priority order: mall-mode exit, then forced stop, then geofence exit, then
     * in-region, moving or stopped. It returns null when there is nothing to act on.
     */
    private fun determineTrigger(location: FoursquareLocation, newMotionState: MotionState, previousMotionState: MotionState, entry: PilgrimLogEntry): String? {

        // in mall mode, every time we leave the stopped state, treat it as an exit
        if (settings.isMallModeEnabled && previousMotionState === MotionState.STOPPED && newMotionState === MotionState.MOVING) {
            entry.addNote("In mall mode, this is next moving state after stop")
            return EXIT_TRIGGER
        }

        var trigger: String? = null
        val stopRegion = settings.stopRegion

        // True if either the old or the new state is moving, so a fix on a stop-to-move or
        // move-to-stop transition can still count as a small-geofence exit.
        val isMoving = newMotionState.isMoving() || previousMotionState.isMoving()

        val didExitGeoFence = PilgrimEngineUtils.didExitCurrentGeoFence(location, 1.0, stopRegion, settings)

        // an exit of the small geofence only counts while moving
        val exitedGeoFence = isMoving && didExitGeoFence

        // an exit of the wider geofence counts regardless of motion
        val exitedWideGeoFence = PilgrimEngineUtils.didExitCurrentGeoFence(location, 2.0, stopRegion, settings)

        // a device that stays stopped long enough after leaving its geofence forces a stop
        if (handleStoppedExits(didExitGeoFence, newMotionState, location.time)) {
            return FORCED_STOP_TRIGGER
        }

        // An exit is returned even when the device is already stopped; the forced stop for that
        // case comes later through handleStoppedExits.
        if (exitedGeoFence || exitedWideGeoFence) {
            if (newMotionState === MotionState.STOPPED) {
                entry.addNote("Device exited and stopped at the same time. Needs a forced stop trigger.")
            }
            entry.addNote("We have exited a geofence!")
            trigger = EXIT_TRIGGER
        } else if (settings.stopRegion != null) {
            entry.addNote("We are currently in a geofence. Not doing anything till an exit!")
        } else if (newMotionState === MotionState.MOVING) {
            entry.addNote("We are moving, won't ping server until we stop moving.")
        } else if (newMotionState === MotionState.STOPPED) {
            // A stop fires only on entering the stopped state. For example, MOVING then STOPPED
            // yields "stop", while STOPPED then STOPPED yields null, so arrivals are not repeated.
            if (newMotionState !== previousMotionState) {
                trigger = FORCED_STOP_TRIGGER
            } else {
                entry.addNote("Last motion state was also [stop], so don't need to ping server.")
            }
        }

        return trigger
    }

    private fun recordLocationDetails(entry: PilgrimLogEntry, location: FoursquareLocation?, trigger: String?, strategy: BaseSpeedStrategy?, battery: Int) {
        if (location != null) {
            entry.setLocationInfo(location)
        }

        if (strategy != null) {
            entry.setMotionStatus(
                    trigger ?: "sample",
                    strategy.currentSpeed,
                    strategy.motionState.toString(),
                    strategy.algorithmName.toString()
            )
        }

        entry.setBatteryLevel(battery)
    }

    /**
     * Nothing is cleared, including the in-memory mall trail.
     */
    override fun clear(context: Context) {

    }

    override fun onSdkConfigurationChanged() {
    }

    /**
     * Only ENTER transitions are kept, and exit events are dropped. The event's elapsed-realtime
     * time is converted to wall-clock time as now minus (elapsedRealtime minus event millis). For
     * example, an event 30 s old gets now − 30000 and is logged with a 30secs delay.
     */
    override fun processMotion(context: Context, activityRecognition: ActivityRecognitionResult?, activityTransition: ActivityTransitionResult, wakeupSource: BackgroundWakeupSource, needsEngineRestart: PilgrimEngine.NeedEngineRestart) {
        val events: MutableList<TransitionActivityTrailPoint> = activityTransition.transitionEvents.mapNotNull { event ->
            if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                val type = GoogleMotionReading.MotionType.fromDetectedActivityMagicInt(event.activityType).name
                TransitionActivityTrailPoint(
                    System.currentTimeMillis() - (SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(event.elapsedRealTimeNanos)),
                    type
                ).apply {
                    services.logger().addInternalLogNote(LogLevel.DEBUG, "Transition Activity event: $type\nDelay: ${TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(event.elapsedRealTimeNanos))}secs") }
            } else {
                null
            }
        }.toMutableList()
        // The insert runs even when no ENTER events remain.
        services.databaseProvider().getTable(TransitionActivityTable::class.java).insert(events)
    }

    /**
     * Returns `true` when the device has stayed stopped for 10 minutes since a geofence exit, meaning a stop
     * should be forced. Also records the time of such an exit while stopped.
     */
    internal fun handleStoppedExits(didExitCurrentGeoFence: Boolean, newMotionState: MotionState, newLocationTime: Long): Boolean {
        // The stored time is a location timestamp, and -1 means no pending stopped exit.
        if (newMotionState.isMoving()) {
            // if you are moving, reset everything.
            sdkPreferences.setStoppedExitTime(-1)
            return false
        }

        val currentExitTime = sdkPreferences.getStoppedExitTime()
        val didGeoFenceExitBefore = currentExitTime != -1L

        // we exited a geofence and are currently stopped! we haven't exited before, so note the time. don't know
        // if we have stopped for long enough at the new location.
        if (didExitCurrentGeoFence && newMotionState === MotionState.STOPPED && !didGeoFenceExitBefore) {
            sdkPreferences.setStoppedExitTime(newLocationTime)
        }

        // if we had a geofence exit time! and it has been more than x, we need to take action.
        val didGeoFenceExitLongEnoughAgoToBeRelevant = didGeoFenceExitBefore && newLocationTime >= currentExitTime + TimeUnit.MINUTES.toMillis(10)
        if (didGeoFenceExitLongEnoughAgoToBeRelevant && newMotionState === MotionState.STOPPED) {
            // no matter what, reset the timer.
            sdkPreferences.setStoppedExitTime(-1)
            return true
        }
        return false
    }

    /**
     * Utility to fill in failed stops
     *
     * @param context     - the current context
     * @param currentVisit- the visit to fill in
     */
    private fun fillInFailedStop(context: Context, currentVisit: Visit?, entry: PilgrimLogEntry, forceCheck: Boolean) {
        // check if this current visit needs to be filled in
        if (currentVisit != null) {
            // A visit with a null or empty id is treated as a failed stop to backfill.
            val visitId = currentVisit.pilgrimVisitId
            if (visitId == null || visitId.isEmpty()) {
                val stopLocation = currentVisit.getLocation()

                entry.addNote("Attempting to fill in a failed stop")

                val failedAttempts = sdkPreferences.getFailedRequestSubmitAttempts()
                val nextAttemptTime = sdkPreferences.getFailedRequestSubmitTime()
                try {
                    // Attempts of zero or fewer go straight through; otherwise the call waits
                    // until the exponential backoff, counted from the first failure's time, has
                    // passed.
                    if (failedAttempts <= 0 || DateTimeUtils.hasNowPassedExponentialBackoff(nextAttemptTime, failedAttempts)) {
                        // go fill in that visit if it was null.
                        val locationType = if (currentVisit.type === LocationType.NONE) LocationType.UNKNOWN else currentVisit.type

                        val stopDetectAlgo = settings.stopDetectionAlgo
                        val searchResponse = api.pilgrimSearch(
                                stopLocation, forceCheck, entry, locationType, false)
                        val newVisitId = searchResponse.actualResponse?.pilgrimVisitId
                        val isEmpty = newVisitId == null || newVisitId.isEmpty()
                        if (!isEmpty) {
                            logger.addPublicLogNote(LogLevel.DEBUG, "Filled in info at your current stop")

                            entry.addNote("Filling in the info on a failed stop")

                            val response = searchResponse.actualResponse

                            if (response == null) {
                                return
                            }

                            if (response.getUserStates() != null) {
                                UserStatesCache.saveUserStates(context, response.getUserStates(), sdkPreferences)
                            }

                            // replace that visit
                            val updatedVisit = Visit(
                                    response.getPilgrimVisitId()!!,
                                    response.getTopVenue(),
                                    response.locationType(),
                                    currentVisit.getArrival(),
                                    response.confidence(),
                                    currentVisit.getLocation(),
                                    currentVisit.wifi,
                                    response.getOtherPossibleVenues(),
                                    stopDetectAlgo,
                                    response.getSegments(),
                                    UserStatesCache.getLastKnownUserStates(context),
                                    currentVisit.stateProvider
                            )

                            currentVisit.userStates = response.getUserStates()

                            // The backfill notification is sent only after the new visit is saved
                            // as current.
                            Visit.saveCurrentVisit(context, updatedVisit)

                            sdkOptions.notificationHandler.handleBackfillVisit(context, PilgrimSdkBackfillNotification(updatedVisit))

                            // A success resets both backoff counters.
                            sdkPreferences.setFailedRequestSubmitAttempts(0)
                            sdkPreferences.setFailedRequestSubmitTime(0)
                        } else {
                            // The submit time is set only on the first failure, so later backoff
                            // is measured from it. For example, with 0 attempts, an empty id sets
                            // the time to now and attempts to 1.
                            if (failedAttempts == 0) {
                                sdkPreferences.setFailedRequestSubmitTime(System.currentTimeMillis())
                            }
                            sdkPreferences.setFailedRequestSubmitAttempts(failedAttempts + 1)
                        }
                    } else {
                        entry.addNote("Failed stop filling is attempting too soon")
                        entry.addNote("  Next time: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(sdkPreferences.getFailedRequestSubmitTime()))
                    }
                } catch (e: Exception) {
                    // A ForcedFailException is logged but does not count toward the backoff.
                    if (e !is ForcedFailException) {
                        if (failedAttempts == 0) {
                            sdkPreferences.setFailedRequestSubmitTime(System.currentTimeMillis())
                        }
                        sdkPreferences.setFailedRequestSubmitAttempts(failedAttempts + 1)
                    }
                    entry.addNote("Could not fill in the failed stop: ")
                    entry.addNote("  Error: " + e.message)
                    entry.addNote("  Attempts: " + sdkPreferences.getFailedRequestSubmitAttempts())
                    entry.addNote("  Next time: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(sdkPreferences.getFailedRequestSubmitTime()))
                }

            }
        }
    }

    /**
     * Update the foreground service status if necessary
     *
     * @param context  - application context
     * @param state    - old motion state
     * @param newState - new motion state
     */
    @Deprecated("Foreground service experiment is currently dead")
    private fun updateForegroundService(context: Context, state: MotionState, newState: MotionState) {
        // Starting a service that must go foreground goes through startForegroundService on API 26
        // and above, which ContextCompat calls here.
        if (Build.VERSION.SDK_INT >= 26) {
            val foregroundService = Intent(context, PilgrimForegroundService::class.java)
            val isForegroundServiceEnabled = sdkOptions.isForegroundServiceEnabled && settings.shouldEnableForegroundServiceWhileMoving()
            // When the option is off, any running service is stopped so it does not outlive the
            // setting.
            if (!isForegroundServiceEnabled) {
                if (PilgrimForegroundService.isRunning(context)) {
                    context.stopService(foregroundService)
                }
                return
            }

            // Start foreground service if motion state changed to moving
            if (!state.isMoving() && newState.isMoving()) {
                logger.addInternalLogNote(LogLevel.DEBUG, "Launching foreground service")
                ContextCompat.startForegroundService(context, foregroundService)
            } else if (!newState.isMoving() && PilgrimForegroundService.isRunning(context)) {
                logger.addInternalLogNote(LogLevel.DEBUG, "Stopped foreground service")
                context.stopService(foregroundService)
            }
        }
    }

    companion object {

        /**
         * These values are stored with location history rows through insert and compared by string
         * equality.
         */
        private const val EXIT_TRIGGER = "exit"
        private const val FORCED_STOP_TRIGGER = "stop"
    }

}
