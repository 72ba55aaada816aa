/*
 * The public entry point. with must run first: it builds CompletePilgrimServices and the
 * PilgrimEngine from the options, registers device callbacks and the job creator, and stores the
 * instance. start and stop flip the enabled preference and pass the matching flag to the engine's
 * start. The debug members read logs and settings from the same services. Only get and debugInfo
 * need the stored instance; the other members go straight to CompletePilgrimServices.
 */
package com.ixtaren.pilgrim

import android.content.Context
import com.evernote.android.job.JobManager
import com.ixtaren.internal.data.db.tables.DebugLogTable
import com.ixtaren.internal.jobs.PilgrimEventsDailyJob
import com.ixtaren.internal.jobs.PilgrimJobCreator
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import com.ixtaren.internal.pilgrim.PilgrimEngine

class PilgrimSdk private constructor(val context: Context) {

    companion object {
        /**
         * Volatile so that get, which is not synchronized, sees the instance written inside the
         * synchronized with.
         */
        @Volatile
        private var instance: PilgrimSdk? = null

        /** Configures the SDK; a later call configures it anew with the given options. */
        @JvmStatic
        @Synchronized
        fun with(context: Context, options: PilgrimSdkOptions): PilgrimSdk {
            // Everything is built on the application context, so the SDK never holds on to a
            // caller's Activity.
            val appContext = context.applicationContext
            val services = CompletePilgrimServices.init(appContext, options)
            PilgrimEngine.init(appContext, services)
            appContext.registerComponentCallbacks(PilgrimDeviceComponents(services.logger()))
            // Adds the creator android-job uses to build this SDK's jobs, including the daily
            // events job that start schedules.
            JobManager.create(appContext).addJobCreator(PilgrimJobCreator())
            return PilgrimSdk(appContext).also { instance = it }
        }

        @JvmStatic
        fun get(): PilgrimSdk = checkNotNull(instance) { "PilgrimSdk.with was not called" }

        @JvmStatic
        fun start(context: Context) {
            CompletePilgrimServices.get().sdkPreferences().isEnabled = true
            // start and stop share the engine's start and differ only in the flag.
            PilgrimEngine.get().start(context, true)
            // Only start schedules the daily job; stop leaves it scheduled.
            PilgrimEventsDailyJob.schedule()
        }

        @JvmStatic
        fun stop(context: Context) {
            CompletePilgrimServices.get().sdkPreferences().isEnabled = false
            PilgrimEngine.get().start(context, false)
        }

        @JvmStatic
        val debugInfo: String
            get() {
                val services = CompletePilgrimServices.get()
                val settings = services.settings()
                val stopDetect = settings.stopDetect
                // Calls get, so reading debugInfo before with throws.
                val visit = Visit.getCurrentVisit(get().context)
                // trimIndent strips the shared indentation. The visit line shows the venue name,
                // else the visit type, else none.
                return """
                    SDK version: ${BuildConfig.SDK_VERSION}
                    Enabled: ${services.sdkPreferences().isEnabled}
                    Current visit: ${visit?.let { it.venue?.name ?: it.type.name } ?: "none"}
                    Stop region: ${settings.stopRegion?.let { "${it.lat}, ${it.lng} (${it.radius} m)" } ?: "none"}
                    Polling interval: ${settings.pollingIntervalInSeconds} s (${settings.pollingIntervalWhy})
                    Stop detect: sample ${stopDetect.sampleRateInSeconds} s, fastest ${stopDetect.fastestIntervalInSeconds} s, low ${stopDetect.lowThres}, high ${stopDetect.highThres}, ${stopDetect.locationPriority}
                    Mall mode: ${settings.isMallModeEnabled}
                    State machine: ${settings.shouldUseStateMachineStopDetection()}
                """.trimIndent()
            }

        @JvmStatic
        val debugLogs: List<DebugLogItem>
            get() = CompletePilgrimServices.get().databaseProvider().getTable(DebugLogTable::class.java).getLogs()

        @JvmStatic
        fun clearDebugLogs() {
            CompletePilgrimServices.get().databaseProvider().getTable(DebugLogTable::class.java).clear()
        }

        @JvmStatic
        fun checkInWithVenueId(venueId: String) {
            Thread {
                val services = CompletePilgrimServices.get()
                // submitBlocking waits for the response, hence the separate thread. The caller
                // gets no result back, only a log note at INFO.
                val result = services.requestExecutor().submitBlocking(Requests.get().checkIn(venueId))
                services.logger().addPublicLogNote(LogLevel.INFO,
                        if (result.isSuccessful) "Checked in at $venueId" else "Check-in at $venueId failed: ${result.foursquareError}")
            }.start()
        }
    }
}
