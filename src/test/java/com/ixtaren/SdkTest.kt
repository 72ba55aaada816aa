/*
 * Provides the fixture every SDK test builds on. Before each test it grants location permissions
 * and starts a PilgrimApiStub that serves venues from a TSV file. It then clears job state and
 * configures PilgrimSdk to call that server with debug logging. The notification handler appends
 * every visit, backfill and geofence notification to lists that subclasses assert on. Subclasses
 * adjust the configuration by overriding options, and the server is stopped after each test.
 */
package com.ixtaren

import android.Manifest
import android.content.Context
import android.location.Location
import com.evernote.android.job.resetJobManager
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimNotificationHandler
import com.ixtaren.pilgrim.PilgrimSdk
import com.ixtaren.pilgrim.PilgrimSdkBackfillNotification
import com.ixtaren.pilgrim.PilgrimSdkGeofenceEventNotification
import com.ixtaren.pilgrim.PilgrimSdkOptions
import com.ixtaren.pilgrim.PilgrimSdkVisitNotification
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PilgrimApiStub
import java.nio.file.Paths

/** Base of the SDK tests: the stand-in server on loopback and the SDK configured against it, as a host app would. */
abstract class SdkTest {
    /**
     * Looked up on each access, because Robolectric gives every test its own application instance.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved on each access, so it returns whatever PilgrimSdk.with set up for the current test.
     */
    val services get() = CompletePilgrimServices.get()
    lateinit var server: PilgrimApiStub
    /**
     * JUnit makes a new instance per test, so these lists start empty in every test.
     */
    val visits = mutableListOf<PilgrimSdkVisitNotification>()
    val backfills = mutableListOf<PilgrimSdkBackfillNotification>()
    val geofenceEvents = mutableListOf<PilgrimSdkGeofenceEventNotification>()

    val handler = object : PilgrimNotificationHandler() {
        override fun handleVisit(context: Context, notification: PilgrimSdkVisitNotification) { visits += notification }
        override fun handleBackfillVisit(context: Context, notification: PilgrimSdkBackfillNotification) { backfills += notification }
        override fun handleGeofenceEventNotification(context: Context, notification: PilgrimSdkGeofenceEventNotification) {
            geofenceEvents += notification
        }
    }

    /**
     * Runs inside the options block after the base settings, so anything a subclass sets here
     * wins; the default changes nothing.
     */
    open fun options(options: PilgrimSdkOptions) = Unit

    @Before
    fun configureSdk() {
        // Background location is granted along with fine and coarse, before the SDK is configured.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Port 0 lets the server bind any free port; start returns the one actually bound, which
        // goes into apiBaseUrl.
        server = PilgrimApiStub(0, Paths.get("stubs/server/venues.tsv"))
        val port = server.start()
        // Clears job requests left by an earlier test, so the single() lookups on job tags see
        // only this test's requests.
        resetJobManager()
        PilgrimSdk.with(app, PilgrimSdkOptions(handler).apply {
            apiBaseUrl = "http://127.0.0.1:$port/"
            logLevel = LogLevel.DEBUG
            isDebugLoggingEnabled = true
            options(this)
        })
    }

    /**
     * Runs after every test so the port and server threads are released.
     */
    @After
    fun stopServer() = server.stop()

    /** A fix as play-services would deliver it. */
    fun fix(lat: Double, lng: Double, time: Long, accuracy: Float = 10f) = Location("fused").apply {
        latitude = lat
        longitude = lng
        // Times are wall-clock milliseconds; tests build them as offsets from
        // System.currentTimeMillis.
        this.time = time
        this.accuracy = accuracy
    }
}
