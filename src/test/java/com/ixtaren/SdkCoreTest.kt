/*
 * Robolectric tests of the SDK core. start must register the location and motion PendingIntents
 * that feed PilgrimReceiver, and stop must cancel them. Log notes must respect the level threshold
 * and the debug-logging switch. Settings updates must persist and report whether they changed
 * anything.
 */
package com.ixtaren

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_MUTABLE
import android.app.PendingIntent.FLAG_NO_CREATE
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.*
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.api.types.PilgrimConfig
import com.ixtaren.internal.pilgrim.PilgrimReceiver
import com.ixtaren.internal.pilgrim.PilgrimSettings
import com.ixtaren.pilgrim.LogLevel.*
import com.ixtaren.pilgrim.PilgrimCachedFileCollection
import com.ixtaren.pilgrim.PilgrimSdk
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest : SdkTest() {
    /**
     * FLAG_NO_CREATE returns an existing matching PendingIntent, or null, without creating one, so
     * this probes whether the SDK registered it.
     */
    private fun pi(action: String) = PendingIntent.getBroadcast(app, 0,
            Intent(app, PilgrimReceiver::class.java).setAction(action), FLAG_NO_CREATE or FLAG_MUTABLE)

    /**
     * The notes of every stored debug row, in the order getLogs returns them.
     */
    private fun notes() = PilgrimSdk.debugLogs.map { it.notes }

    @Test
    fun startFeedsEngineThroughReceiverAndStopUnregisters() {
        PilgrimSdk.start(app)
        assertTrue(services.sdkPreferences().isEnabled)
        val now = System.currentTimeMillis()
        // Sends a fix the way a location update arrives, under the extra key that LocationResult
        // reads.
        pi(PilgrimReceiver.ACTION_LOCATION)!!.send(app, 0, Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix(38.71, -9.14, now)))))
        val motion = Intent()
        // Serializes a WALKING enter transition into the extra that ActivityTransitionResult
        // reads, as a real motion update would be.
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(ActivityTransitionEvent(DetectedActivity.WALKING,
                ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))), motion,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        pi(PilgrimReceiver.ACTION_MOTION)!!.send(app, 0, motion)
        // Runs the queued broadcasts on the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PilgrimSdk.debugLogs.any { it.location == "38.71, -9.14" })
        assertTrue(notes().any { it!!.startsWith("Transition Activity event: WALKING") })
        // Handling these updates must have saved the motion state that SpeedStrategyFactory
        // restores.
        assertNotNull(PilgrimCachedFileCollection.loadRadarMotionState(app))

        PilgrimSdk.stop(app)
        assertFalse(services.sdkPreferences().isEnabled)
        // Null means stop cancelled the PendingIntent; the motion one is checked the same way.
        assertNull(pi(PilgrimReceiver.ACTION_LOCATION))
        assertNull(pi(PilgrimReceiver.ACTION_MOTION))
        PilgrimSdk.start(app)
        // Starting again registers them anew.
        assertNotNull(pi(PilgrimReceiver.ACTION_LOCATION))
    }

    @Test
    fun notesPassTheThresholdAndDebugLoggingSwitch() {
        PilgrimSdk.clearDebugLogs()
        val log = services.logger()
        // Of the next three, the DEBUG note and the log item are kept and the ALL note is dropped
        // as below the threshold; the low-memory callback then adds its own note.
        log.addInternalLogNote(DEBUG, "at")
        log.addPublicLogNote(ALL, "below")
        log.addLogItem(log.createLogEntry(null).apply { addNote("item") })
        RuntimeEnvironment.getApplication().onLowMemory()
        assertEquals(listOf("at", "item", "Trimming memory for low memory"), notes())
        // With debug logging off even an ERROR note is not stored, so the count stays 3.
        services.sdkOptions().isDebugLoggingEnabled = false
        log.addPublicLogNote(ERROR, "off")
        assertEquals(3, notes().size)
        PilgrimSdk.clearDebugLogs()
        assertTrue(notes().isEmpty())
    }

    @Test
    fun settingsPersistAndReportChanges() {
        val settings = services.settings()
        // Only the sample rate and mall mode are set; the other config fields are absent.
        val config = Fson.fromJson("""{"stopDetect":{"sampleRateInSeconds":30},"mallMode":true}""", PilgrimConfig::class.java)!!
        // The first update changes the settings and returns true; repeating it changes nothing and
        // returns false.
        assertTrue(settings.updateFromPilgrimConfig(app, config, true))
        assertFalse(settings.updateFromPilgrimConfig(app, config, true))
        val loaded = PilgrimSettings.load(app)
        // Loading back from storage shows the sample rate became the polling interval and mall
        // mode persisted.
        assertEquals(30, loaded.pollingIntervalInSeconds)
        assertTrue(loaded.isMallModeEnabled)
    }
}
