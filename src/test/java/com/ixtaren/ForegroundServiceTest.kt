/*
 * Robolectric tests of the foreground location service, with the service enabled in the options.
 * One starts the service directly and checks that its notification uses the configured title and
 * channel and that a fix given to its location callback reaches the debug log. The other feeds the
 * engine fixes and expects the service to start while moving and stop once still.
 */
package com.ixtaren

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.pilgrim.PilgrimForegroundService
import com.ixtaren.pilgrim.PilgrimSdk
import com.ixtaren.pilgrim.PilgrimSdkOptions
import com.ixtaren.pilgrim.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest : SdkTest() {
    /**
     * Enables the foreground service and overrides the title and channel, leaving the notification
     * text at its default.
     */
    override fun options(options: PilgrimSdkOptions) {
        options.isForegroundServiceEnabled = true
        options.foregroundNotificationTitle = R.string.app_name
        options.foregroundNotificationChannelId = "moving"
    }

    /**
     * A getter, so each use builds a new Intent for the same component.
     */
    private val fgIntent get() = Intent(app, PilgrimForegroundService::class.java)

    @Test
    fun serviceShowsOptionsNotificationAndFeedsEngine() {
        PilgrimSdk.start(app)
        // create and startCommand drive the service's lifecycle before its foreground notification
        // is read.
        val service = Robolectric.buildService(PilgrimForegroundService::class.java, fgIntent).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Dalrilia", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tracking location while you move", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("moving", n.channelId)
        // Reads the private locationCallback field by reflection, so renaming that field breaks
        // this test.
        val callback = PilgrimForegroundService::class.java.getDeclaredField("locationCallback")
                .apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(fix(38.72, -9.15, System.currentTimeMillis()))))
        // The logged location text is "lat, lng", the format DebugLogItem documents.
        assertTrue(PilgrimSdk.debugLogs.any { it.location == "38.72, -9.15" })
    }

    @Test
    fun movingStartsAndStoppedStopsTheService() {
        // Turns on starting the service while moving, which this test depends on.
        services.settings().setForegroundServiceWhileMoving(true)
        PilgrimSdk.start(app)
        val now = System.currentTimeMillis()
        val shadowApp = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        // Submits one fix at a fixed longitude, t ms from now, as if it came from continuous fused
        // updates.
        fun submit(lat: Double, t: Long) =
                PilgrimEngine.get().submitLocations(listOf(fix(lat, -9.14, now + t)), BackgroundWakeupSource.FUSED_CONTINUOUS)
        // These two fixes are 10 s and 0.001 degrees of latitude apart, about 111 m, and are
        // expected to count as moving and start the service.
        submit(38.710, -70_000)
        submit(38.711, -60_000)
        assertEquals(fgIntent.component, shadowApp.nextStartedService.component)
        // Makes the shadow ActivityManager list the service as running before the stationary fix
        // arrives.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
                ActivityManager.RunningServiceInfo().apply { service = fgIntent.component }))
        // The same position as the previous fix but 60 s later, so there is no movement and the
        // service is expected to stop.
        submit(38.711, 0)
        assertEquals(fgIntent.component, shadowApp.nextStoppedService.component)
    }
}
