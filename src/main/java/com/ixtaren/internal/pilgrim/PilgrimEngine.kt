/*
 * Builds the three location features, initializes them with itself, and turns the play-services
 * location and activity-transition requests on or off in start. submitLocations and submitMotion
 * feed each batch to the features enabled at that moment. If any feature asks for it, they call
 * start again with the stored enabled flag. init must run before get.
 */
package com.ixtaren.internal.pilgrim

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.api.types.GoogleMotionReading
import com.ixtaren.internal.models.ConnectedWifiInfo
import com.ixtaren.internal.state.MotionDetectionStateMachine
import com.ixtaren.pilgrim.LogLevel
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.util.concurrent.TimeUnit

/**
 * Owns the features, asks play-services for locations and activity transitions (delivered to
 * [PilgrimReceiver]) and hands what arrives to the enabled features on the calling thread.
 */
class PilgrimEngine private constructor(private val context: Context, private val services: PilgrimServiceContainer.PilgrimServices) {

    /**
     * Order matters here: each location reaches PlaceDetectionFeature, then GeofenceFeature, then
     * MotionDetectionStateMachine.
     */
    val locationFeatures: List<LocationProcessingFeature> =
            listOf(PlaceDetectionFeature(services), GeofenceFeature(), MotionDetectionStateMachine(services))
    /**
     * This list holds the same instances, so a feature of both kinds shares its state across both
     * calls.
     */
    val motionFeatures: List<MotionProcessingFeature> = locationFeatures.filterIsInstance<MotionProcessingFeature>()

    init {
        // This runs after both lists are assigned, but before init stores the instance.
        // PilgrimEngine.get() called inside initialize still sees the previous engine or throws.
        locationFeatures.forEach { it.initialize(context, this, services) }
    }

    fun start(context: Context, enabled: Boolean) {
        val locationClient = LocationServices.getFusedLocationProviderClient(context)
        val motionClient = ActivityRecognition.getClient(context)
        val locationIntent = receiverIntent(context, PilgrimReceiver.ACTION_LOCATION)
        val motionIntent = receiverIntent(context, PilgrimReceiver.ACTION_MOTION)
        try {
            if (enabled) {
                val settings = services.settings()
                // Seconds from the settings become milliseconds; for example, 60 s gives 60000 ms.
                val request = LocationRequest.create()
                        .setInterval(TimeUnit.SECONDS.toMillis(settings.pollingIntervalInSeconds))
                        .setFastestInterval(TimeUnit.SECONDS.toMillis(settings.stopDetect.fastestIntervalInSeconds))
                        .setPriority(settings.stopDetect.locationPriority.systemValue)
                locationClient.requestLocationUpdates(request, locationIntent)
                motionClient.requestActivityTransitionUpdates(ActivityTransitionRequest(TRANSITIONS), motionIntent)
            } else {
                locationClient.removeLocationUpdates(locationIntent)
                motionClient.removeActivityTransitionUpdates(motionIntent)
                locationIntent.cancel()
                motionIntent.cancel()
            }
        } catch (e: SecurityException) {
            services.logger().addInternalLogNote(LogLevel.ERROR, "Missing permission for location or activity updates", e)
        }
    }

    fun submitLocations(locations: List<Location>, source: BackgroundWakeupSource) {
        // One flag serves the whole batch, so the engine restarts at most once however many
        // locations arrive.
        val restart = NeedEngineRestart()
        for (location in locations) {
            val newLocation = FoursquareLocation(location)
            // isEnabled is checked again for each location, so a feature switched off mid-batch
            // skips the rest of the batch.
            locationFeatures.filter { it.isEnabled() }.forEach { it.processLocation(context, newLocation, source, restart) }
        }
        restartIfNeeded(restart)
    }

    fun submitMotion(transition: ActivityTransitionResult, recognition: ActivityRecognitionResult?, source: BackgroundWakeupSource) {
        // The reading is stored before any feature runs, so features see it during this pass;
        // without a recognition result the old reading stays.
        recognition?.mostProbableActivity?.let {
            services.signalCollector().motionReading = GoogleMotionReading(
                    GoogleMotionReading.MotionType.fromDetectedActivityMagicInt(it.type), it.confidence, recognition.time)
        }
        val restart = NeedEngineRestart()
        // Motion features get the whole transition result once, not once per event.
        motionFeatures.filter { it.isEnabled() }.forEach { it.processMotion(context, recognition, transition, source, restart) }
        restartIfNeeded(restart)
    }

    fun submitConnectedWifi(info: ConnectedWifiInfo) {
        // Connected Wi-Fi goes only to an enabled MotionDetectionStateMachine and never triggers a
        // restart.
        locationFeatures.filterIsInstance<MotionDetectionStateMachine>().filter { it.isEnabled() }
                .forEach { it.processConnectedWifi(context, info) }
    }

    private fun restartIfNeeded(restart: NeedEngineRestart) {
        // A restart re-runs start with the stored enabled flag, so a disabled SDK removes its
        // updates instead.
        if (restart.needsEngineRestart()) start(context, services.sdkPreferences().isEnabled)
    }

    private fun receiverIntent(context: Context, action: String): PendingIntent =
            PendingIntent.getBroadcast(context, 0, Intent(context, PilgrimReceiver::class.java).setAction(action),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

    /** Collects, over one pass, whether any feature changed settings that the location request uses. */
    class NeedEngineRestart {
        private var restart = false

        fun setOnlyIfTrue(b: Boolean) {
            // The flag only ever turns on: true followed by false still reads true.
            if (b) restart = true
        }

        fun needsEngineRestart(): Boolean = restart
    }

    companion object {
        /**
         * Five activity types, each with enter and exit, give ten transitions.
         */
        private val TRANSITIONS = listOf(DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING,
                DetectedActivity.ON_BICYCLE, DetectedActivity.IN_VEHICLE).flatMap { type ->
            listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT).map {
                ActivityTransition.Builder().setActivityType(type).setActivityTransition(it).build()
            }
        }

        private var instance: PilgrimEngine? = null

        @JvmStatic
        fun init(context: Context, services: PilgrimServiceContainer.PilgrimServices): PilgrimEngine =
                PilgrimEngine(context.applicationContext, services).also { instance = it }

        @JvmStatic
        fun get(): PilgrimEngine = instance ?: throw IllegalStateException("The Pilgrim SDK is not configured")
    }
}
