/*
 * Runs stop detection as an engine feature: a location provider and a Wi-Fi provider each take
 * input and report a motion state back through updateState. updateState starts a visit on a move
 * into STOPPED, and ends the current visit when a MOVING location lies outside the stop region.
 * initialize() must run before any other call, because the context, providers and visit handler
 * are lateinit and unset until then. The last state and location persist between calls until
 * clear().
 */
package com.ixtaren.internal.state

import android.content.Context
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.api.types.StopDetectionAlgorithm
import com.ixtaren.internal.models.ConnectedWifiInfo
import com.ixtaren.internal.pilgrim.LocationProcessingFeature
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.pilgrim.PilgrimVisitHandler
import com.ixtaren.internal.state.providers.LocationAwareStateProvider
import com.ixtaren.internal.state.providers.LocationAwareStateProviderImpl
import com.ixtaren.internal.state.providers.MotionStateProvider
import com.ixtaren.internal.state.providers.WifiProvider
import com.ixtaren.internal.state.providers.WifiStateProvider
import com.ixtaren.internal.util.PilgrimEngineUtils
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.Visit

/**
 * Stop detection driven by state providers: a change to STOPPED starts a visit, MOVING outside the
 * stop region ends it.
 */
class MotionDetectionStateMachine(private val services: PilgrimServiceContainer.PilgrimServices) : LocationProcessingFeature {

    enum class MotionState { UNKNOWN, STOPPED, MOVING }

    private lateinit var context: Context
    private lateinit var locationProvider: LocationAwareStateProvider
    private lateinit var wifiProvider: WifiProvider
    private lateinit var visitHandler: PilgrimVisitHandler
    /**
     * The previous reported state, compared with the next one to detect a transition into STOPPED.
     */
    private var state = MotionState.UNKNOWN
    /**
     * Fallback location for an arrival when a provider reports STOPPED without a location.
     */
    private var lastLocation: FoursquareLocation? = null

    /**
     * Read from the constructor's services on every call, so a settings change takes effect
     * without rebuilding this object.
     */
    override fun isEnabled(): Boolean = services.settings().shouldUseStateMachineStopDetection()

    override fun initialize(context: Context, engine: PilgrimEngine, services: PilgrimServiceContainer.PilgrimServices) {
        // Only the application context is kept, so no shorter-lived context is held.
        this.context = context.applicationContext
        // Each provider receives this object so it can call updateState back. The providers use
        // the services passed to initialize, while isEnabled and updateState use the
        // constructor's.
        locationProvider = LocationAwareStateProviderImpl(this.context, engine, services).also { it.initialize(this) }
        wifiProvider = WifiStateProvider(this.context, services).also { it.initialize(this) }
        visitHandler = PilgrimVisitHandler(this.context, services, services.visitNotificationService())
    }

    override fun onSdkConfigurationChanged() {}

    override fun processLocation(context: Context, newLocation: FoursquareLocation, wakeupSource: BackgroundWakeupSource,
                                 needsEngineRestart: PilgrimEngine.NeedEngineRestart) {
        // Stored before the provider runs, so an updateState call made from within it can fall
        // back to this location.
        lastLocation = newLocation
        val logItem = services.logger().createLogEntry(context)
        locationProvider.processLocation(context, newLocation, wakeupSource, needsEngineRestart, logItem)
        // The entry is added only after the provider returns, so everything written to it during
        // processing, including by updateState, is included.
        services.logger().addLogItem(logItem)
    }

    fun processConnectedWifi(context: Context, info: ConnectedWifiInfo) {
        wifiProvider.processConnectedWifi(context, info, PilgrimEngine.NeedEngineRestart(), services.logger().createLogEntry(context))
    }

    fun updateState(provider: MotionStateProvider, location: FoursquareLocation?, logItem: PilgrimLogEntry,
                    needsEngineRestart: PilgrimEngine.NeedEngineRestart, state: MotionState) {
        val previous = this.state
        this.state = state
        val visit = Visit.getCurrentVisit(context)
        val settings = services.settings()
        if (visit == null) {
            // Only a change into STOPPED counts: UNKNOWN or MOVING followed by STOPPED starts a
            // visit, while STOPPED followed by STOPPED does nothing. If the provider's location
            // and lastLocation are both null, no arrival is made.
            if (state == MotionState.STOPPED && previous != MotionState.STOPPED) {
                (location ?: lastLocation)?.let { visitHandler.onArrival(it, logItem, needsEngineRestart, StopDetectionAlgorithm.EMA) }
            }
        } else if (location != null && state == MotionState.MOVING &&
                PilgrimEngineUtils.didExitCurrentGeoFence(location, 1.0, settings.stopRegion, settings)) {
            // A departure needs a current visit, a MOVING report with a non-null location, and
            // didExitCurrentGeoFence reporting that the location left the stored stop region. A
            // STOPPED report during a visit only updates the state.
            visitHandler.onDeparture(visit, location, provider.name, logItem)
        }
    }

    override fun clear(context: Context) {
        // Resetting to UNKNOWN makes the next STOPPED report count as a transition.
        state = MotionState.UNKNOWN
        lastLocation = null
    }
}
