/*
 * Handles each incoming location fix for place detection by sanity-checking it, running it through
 * a speed strategy to derive a motion state, recording it in location history and passing that
 * state to the motion detection state machine. Fixes that fail a check are still written to
 * history, but with no action. An in-memory mall-mode trail collects points while mall mode is on
 * and is uploaded in one request once the mode turns off. After each sane fix, day-old rows are
 * pruned from several tables and regions are recomputed when the last update is old enough.
 * initialize must run before processLocation, because the state machine is set late.
 */
package com.ixtaren.internal.state.providers

import android.content.Context

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.api.types.GoogleMotionReading
import com.ixtaren.internal.api.types.LocationAuthorization
import com.ixtaren.internal.clustering.RegionAggregator
import com.ixtaren.internal.data.db.tables.BatteryWatcherTable
import com.ixtaren.internal.data.db.tables.BeaconTrailsTable
import com.ixtaren.internal.data.db.tables.LocationHistoryTable
import com.ixtaren.internal.data.db.tables.RegionHistoryTable
import com.ixtaren.internal.data.db.tables.WifiTrailsTable
import com.ixtaren.internal.data.locations.LocationHistoryRepository
import com.ixtaren.internal.models.LocationHistoryPoint
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.pilgrim.PilgrimSettings
import com.ixtaren.internal.pilgrim.SearchHelper
import com.ixtaren.internal.state.MotionDetectionStateMachine
import com.ixtaren.internal.stopdetection.BaseSpeedStrategy
import com.ixtaren.internal.util.AndroidUtil
import com.ixtaren.internal.util.PilgrimApiUtils
import com.ixtaren.internal.util.PilgrimEngineUtils
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.Visit

import java.util.concurrent.TimeUnit

/**
 * Place-detection provider that turns location fixes into motion states; all collaborators come
 * from the shared services container at construction.
 */
internal class LocationAwareStateProviderImpl(val applicationContext: Context,
                                              val engine: PilgrimEngine,
                                              val services: PilgrimServiceContainer.PilgrimServices) :
        LocationAwareStateProvider {
    override val name = "placeDetection"
    /**
     * Set only by initialize; any use before that call throws.
     */
    private lateinit var stateMachine: MotionDetectionStateMachine
    private val wifiScanManager = services.wifiManager()

    private val logger = services.logger()
    private val settings = services.settings()

    private val sdkPreferences = services.sdkPreferences()
    private val api = services.api()
    private val databaseProvider = services.databaseProvider()
    private val errorReporter = services.errorReporter()
    private val locationHistoryRepository: LocationHistoryRepository = services.locationHistoryRepository()

    override fun initialize(stateMachine: MotionDetectionStateMachine) {
        this.stateMachine = stateMachine
    }

    /**
     * A trail of points plus the id of the visit they were collected for; clear resets both, so
     * the next trail picks up a fresh visit id.
     */
    class MallMode : ArrayList<LocationHistoryPoint>() {

        override fun clear() {
            super.clear()
            visitId = null
        }

        var visitId: String? = null

    }

    /**
     * Kept in memory for the life of this instance only; clear and reset below leave it untouched.
     */
    private val mallTrail: MallMode = MallMode()

    /**
     * While mall mode is enabled it appends one point per call, up to 360 points. Once the mode is
     * disabled, it sends the whole trail with the first point's location and the stored visit id
     * through multiStop, then empties it whether or not the request succeeded.
     */
    private fun updateMallModeTrail(context: Context,
                                    settings: PilgrimSettings,
                                    location: FoursquareLocation,
                                    motionState: MotionDetectionStateMachine.MotionState?,
                                    motionReading: GoogleMotionReading,
                                    backgroundWakeupSource: BackgroundWakeupSource,
                                    authorization: LocationAuthorization) {

        // Once the trail holds 360 points, further points are dropped until mall mode turns off
        // and the trail is flushed; the else-if keeps a full trail from being sent while the mode
        // is still on.
        if (settings.isMallModeEnabled() && mallTrail.size < 360) {

            if (mallTrail.isEmpty()) {
                // The first point of a trail takes the id of the current visit; without a visit nothing is collected.
                val visit = Visit.getCurrentVisit(context) ?: return
                mallTrail.visitId = visit.pilgrimVisitId
            }

            // Wifi results are always fetched here, unlike processLocation, where they depend on
            // the signal history logging setting.
            val wifiPoints = wifiScanManager.getWifiScanResultsFromDatabase(location.time)
            mallTrail.add(LocationHistoryPoint(location,
                    mapMotionStateToAction(motionState), wifiPoints, motionReading, true, backgroundWakeupSource,
                    authorization))

            logger.addInternalLogNote(LogLevel.DEBUG, "Adding point to mall location trail list: ${mallTrail.size} points")
        } else if (!settings.isMallModeEnabled()) {

            if (mallTrail.isNotEmpty()) {

                logger.addInternalLogNote(LogLevel.DEBUG, "Sending complete mall location trail to server.")

                try {
                    val trailForApi = PilgrimApiUtils.getTrailForApi(settings, mallTrail)
                    // Index 0 exists because of the non-empty check above; the visit id can be
                    // null only if it was never set for this trail.
                    api.multiStop(mallTrail[0].location, mallTrail.visitId, trailForApi)

                } catch (e: Exception) {
                    errorReporter.reportException(e)

                    logger.addInternalLogNote(LogLevel.DEBUG, "Multi-stop endpoint request FAILED.")
                } finally {
                    // Clearing in finally means a failed upload discards the trail instead of
                    // keeping it for a retry.
                    mallTrail.clear()
                }
            }
        }
    }

    /**
     * For a sane fix it updates battery handling, runs the speed strategy, stores a history point,
     * feeds the mall trail and the state machine, then logs, saves settings and prunes data. A fix
     * that fails the sanity check only gets a history point with no action.
     */
    override fun processLocation(context: Context,
                                 newLocation: FoursquareLocation,
                                 wakeupSource: BackgroundWakeupSource,
                                 needsEngineRestart: PilgrimEngine.NeedEngineRestart,
                                 logItem: PilgrimLogEntry) {

        // This list goes only into history points; strategy input uses getWifiPointsIfValid
        // instead.
        val wifiPoints = if (settings.isSignalHistoryLoggingEnabled()) {
            wifiScanManager.getWifiScanResultsFromDatabase(newLocation.time)
        } else {
            emptyList()
        }
        val motionReading = services.signalCollector().getMotionReading()

        val locationAuthorization = AndroidUtil.getCurrentLocationAuthorization(context)

        // check Sanity and if it fails, do not use this information, just add
        // it to Location History
        if (checkLocationSanity(newLocation, context, logItem)) {
            val searchHelper = SearchHelper(context, settings, newLocation)
            val batteryLevel = searchHelper.getBattery()

            val batteryOk = searchHelper.getBatteryOk()
            if (batteryOk) {
                needsEngineRestart.setOnlyIfTrue(PilgrimEngineUtils.handleBatteryOk(settings, logItem))
            } else {
                needsEngineRestart.setOnlyIfTrue(PilgrimEngineUtils.handleBatteryLow(settings, logItem))
            }

            var motionState: MotionDetectionStateMachine.MotionState? = null
            // A strategy is built on every call for the configured stop detection algorithm; save
            // below persists it after the new location is added.
            val speedStrategy = services.speedStrategyFactory().buildSpeedStrategy(context, settings.getStopDetectionAlgo())

            val locationValidity = speedStrategy.shouldUseLatestLocation(newLocation, services)
            // Captured before addLocation, so the transition note and debug log can compare the
            // state before and after this fix.
            val previousState = speedStrategy.motionState
            // Both the strategy's validity check and background location permission are required;
            // otherwise the fix goes to history with a null action and motionState stays null.
            if (locationValidity.isValid && AndroidUtil.hasBackgroundLocationPermission(context)) {

                speedStrategy.addLocation(newLocation, motionReading, wifiScanManager.getWifiPointsIfValid(), services)
                speedStrategy.save(context, logger)

                // One-to-one mapping between the strategy's enum and the state machine's enum; the
                // when is exhaustive, so a new strategy state would fail to compile here.
                motionState = when (speedStrategy.motionState) {
                    BaseSpeedStrategy.MotionState.UNKNOWN -> MotionDetectionStateMachine.MotionState.UNKNOWN
                    BaseSpeedStrategy.MotionState.STOPPED -> MotionDetectionStateMachine.MotionState.STOPPED
                    BaseSpeedStrategy.MotionState.MOVING -> MotionDetectionStateMachine.MotionState.MOVING
                }

                // Noted only on the transition into moving, not on every moving fix.
                if (speedStrategy.motionState.isMoving && !previousState.isMoving) {
                    logItem.addNote("Going to the moving state. Speed is ${speedStrategy.currentSpeed} " +
                            "and the current threshold is ${settings.getStopDetect()?.highThres}")
                }

                // When currentSpeed exceeds 10000, the strategy's debugInfo is added to the log.
                if (speedStrategy.currentSpeed > 10000) {
                    logItem.addNote("Speed is crazy high, these were the last two locations: ")
                    logItem.addNote(speedStrategy.debugInfo)
                }

                // Accepted fixes are stored with the mapped action and true; rejected ones, in
                // both else branches, with a null action and false.
                val locationHistoryPoint = LocationHistoryPoint(
                        newLocation,
                        mapMotionStateToAction(motionState),
                        wifiPoints,
                        motionReading,
                        true,
                        wakeupSource,
                        locationAuthorization = locationAuthorization)

                locationHistoryRepository.addToLocationHistory(locationHistoryPoint)

                // This gate wraps both collecting and flushing, so while it is off a pending trail
                // is neither extended nor sent.
                if (settings.shouldCollectMallModeTrails()) {
                    updateMallModeTrail(context, settings, newLocation, motionState, motionReading, wakeupSource, locationAuthorization)
                }

                // Pass the new motion state on to the state machine
                stateMachine.updateState(this, newLocation, logItem, needsEngineRestart, motionState)
            } else {
                locationHistoryRepository.addToLocationHistory(
                        LocationHistoryPoint(newLocation,
                                null,
                                wifiPoints,
                                motionReading,
                                false,
                                backgroundWakeupSource = wakeupSource,
                                locationAuthorization = locationAuthorization))

                // Only log if the app has background location permission.
                if (AndroidUtil.hasBackgroundLocationPermission(context)) {
                    logItem.addNote("Not using this location for speed - ${locationValidity.name}. " +
                            "It failed the sanity checks. ${PilgrimEngineUtils.getLocationDateTime(newLocation)}.")
                }
            }

            // Runs for accepted and rejected fixes alike; in the rejected case motionState is null
            // and the log records "sample".
            fillLogEntry(logItem, newLocation, motionState, speedStrategy, batteryLevel)
            settings.save(context)

            // Log the updated state
            logStateDebugInfo(context, previousState, speedStrategy, motionState, logItem)

            // Pruning and the region check run on every sane fix and never on a fix that fails the
            // sanity check.
            clearOldData()

        } else {
            // No strategy, state machine update, settings save or pruning happens on this path.
            locationHistoryRepository.addToLocationHistory(
                    LocationHistoryPoint(newLocation,
                            null,
                            wifiPoints,
                            motionReading,
                            false,
                            backgroundWakeupSource = wakeupSource,
                            locationAuthorization = locationAuthorization))

        }
    }

    /**
     * Null arguments skip their part of the entry; a null motion state is logged as "sample",
     * while the battery level is always set.
     */
    private fun fillLogEntry(logItem: PilgrimLogEntry,
                             location: FoursquareLocation?,
                             motionState: MotionDetectionStateMachine.MotionState?,
                             speedStrategy: BaseSpeedStrategy?,
                             batteryLevel: Int) {
        if (location != null) {
            logItem.setLocationInfo(location)
        }

        if (speedStrategy != null) {
            logItem.setMotionStatus(
                    motionState?.toString() ?: "sample",
                    speedStrategy.currentSpeed,
                    speedStrategy.motionState.toString(),
                    speedStrategy.algorithmName.toString())
        }

        logItem.setBatteryLevel(batteryLevel)
    }

    /**
     * Deletes location, wifi and beacon rows older than 24 hours, takes a periodic battery sample,
     * and rebuilds regions from region history when enough time has passed.
     */
    private fun clearOldData() {
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        databaseProvider.getTable(LocationHistoryTable::class.java).clearOldLocations(cutoff)
        databaseProvider.getTable(WifiTrailsTable::class.java).clearOldWifiScans(cutoff)
        databaseProvider.getTable(BeaconTrailsTable::class.java).clearOldBeaconScans(cutoff)
        // Periodically logging battery data.
        databaseProvider.getTable(BatteryWatcherTable::class.java)
                .takePeriodicBatterySample(applicationContext, sdkPreferences)

        val regionHistoryTable = databaseProvider.getTable(RegionHistoryTable::class.java)
        val timeSinceLastRegionUpdate = System.currentTimeMillis() - sdkPreferences.getLastRegionUpdate()
        // toDays truncates, so the check below needs at least two whole days: 47 hours gives 1 and
        // skips, 48 hours gives 2 and recomputes.
        val days = TimeUnit.MILLISECONDS.toDays(timeSinceLastRegionUpdate)
        if (days > 1) {
            val history = regionHistoryTable.getRegionHistory()
            val regions = RegionAggregator.calculateRegions(history)
            RegionAggregator.saveRegions(applicationContext, regions)
            sdkPreferences.setLastRegionUpdate(System.currentTimeMillis())
            // Old history items are removed only after the regions built from them are saved and
            // the timestamp is updated.
            regionHistoryTable.clearOldHistoryItems()
        }
    }

    /**
     * Only null, invalid or inaccurate fixes are rejected; timing problems add a note but still
     * pass. For example, accuracy 499.9 passes and 500 fails.
     */
    private fun checkLocationSanity(location: FoursquareLocation?, context: Context, logItem: PilgrimLogEntry?): Boolean {

        if (location == null) return false
        if (!location.isValid) return false

        // if the hacc is not good enough, don't do anything with the location
        if (location.accuracy >= 500) {
            logItem?.addNote("The hacc was too high, ignoring location ${location.accuracy}")
            return false
        }

        // Future and old locations pass through here, but get a note.
        if (location.time > System.currentTimeMillis()) {
            logItem?.addNote("The location is from the future! ${PilgrimEngineUtils.getLocationDateTime(location)}")
        } else if (System.currentTimeMillis() - location.time > TimeUnit.MINUTES.toMillis(2) && logItem != null) {
            // Unlike the future-time note, this note is added only when a log entry was given.
            logItem.addNote("This location is more than 2 minutes old, why did we get it? ${PilgrimEngineUtils.getLocationDateTime(location)}")
        }

        return true
    }

    /**
     * Builds one multi-line note with the strategy state before and after, the mapped motion state
     * if any, the current visit and the monitored stop region.
     */
    private fun logStateDebugInfo(context: Context,
                                  previousState: BaseSpeedStrategy.MotionState?,
                                  speedStrategy: BaseSpeedStrategy,
                                  changedState: MotionDetectionStateMachine.MotionState?,
                                  logItem: PilgrimLogEntry) {

        val debugInfo = StringBuilder()
        debugInfo.append("Previous Speed Strategy State: $previousState")
        debugInfo.append("\n")

        debugInfo.append("Current Speed Strategy State: ${speedStrategy.motionState}")
        debugInfo.append("\n")

        if (changedState != null) {
            debugInfo.append("Motion State: $changedState")
            debugInfo.append("\n")
        }

        val visit = Visit.getCurrentVisit(context)
        if (visit != null) {
            // Shows the venue name when the visit has one, otherwise the visit type.
            debugInfo.append("Currently At: ${visit.venue?.name ?: visit.type}")
            debugInfo.append("\n")
        } else {
            debugInfo.append("Not stopped at a visit")
            debugInfo.append("\n")
        }

        settings.getStopRegion()?.let {
            debugInfo.append("Currently monitoring region around: ${it.lat}, ${it.lng}")
        } ?: run {
            debugInfo.append("Not monitoring a region")
        }

        logItem.addNote(debugInfo.toString())
    }

    override fun clear() {
        // Nothing to clear
    }

    override fun reset() {
        // Nothing to reset
    }

    /**
     * STOPPED maps to "stop" and MOVING to "exit"; UNKNOWN and null both give no action.
     */
    private fun mapMotionStateToAction(state: MotionDetectionStateMachine.MotionState?): String? {
        return when (state) {
            MotionDetectionStateMachine.MotionState.UNKNOWN -> null
            MotionDetectionStateMachine.MotionState.STOPPED -> "stop"
            MotionDetectionStateMachine.MotionState.MOVING -> "exit"
            null -> null
        }
    }

}
