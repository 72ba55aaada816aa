/*
 * Exercises place detection through the engine, feeding one fused fix per simulated minute against
 * the local server. arrive sends a fast kilometre and then still fixes, which should cause one
 * venue search, an arrival visit, a trail upload and a stop region. Tests then change settings or
 * preferences between feeds to drive departures, mall-mode multistop uploads, search retry
 * backoff, battery-driven polling intervals and the stopped-exit timer. Because t advances on
 * every feed, the order of feed calls is the timeline.
 */
package com.ixtaren.internal.pilgrim

import android.content.Intent
import android.os.BatteryManager.EXTRA_LEVEL
import android.os.BatteryManager.EXTRA_SCALE
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.ixtaren.SdkTest
import com.ixtaren.api.types.StopRegion
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.data.db.tables.LocationHistoryTable
import com.ixtaren.internal.data.db.tables.TransitionActivityTable
import com.ixtaren.internal.stopdetection.BaseSpeedStrategy.MotionState.MOVING
import com.ixtaren.internal.stopdetection.BaseSpeedStrategy.MotionState.STOPPED
import com.ixtaren.internal.util.PilgrimEngineUtils.handleBatteryLow
import com.ixtaren.internal.util.PilgrimEngineUtils.handleBatteryOk
import com.ixtaren.pilgrim.LocationType
import com.ixtaren.pilgrim.PilgrimSdk
import com.ixtaren.pilgrim.PilgrimSdkOptions
import com.ixtaren.pilgrim.PilgrimUserInfo
import com.ixtaren.pilgrim.Visit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.PilgrimApiStub.decode

@RunWith(RobolectricTestRunner::class)
class PlaceDetectionTest : SdkTest() {
    private val cafe = 38.7107 to -9.1421
    private val park = 38.7134 to -9.1597
    /**
     * Starts 14 minutes back and moves forward a minute per fix, so up to 14 fed fixes keep
     * timestamps in the past.
     */
    private var t = System.currentTimeMillis() - 14 * 60_000L
    private val settings get() = services.settings()
    private val prefs get() = services.sdkPreferences()
    /**
     * Shifts south by m metres at about 111 320 m per degree of latitude; a negative m moves
     * north, as arrive does with −1000.
     */
    private fun south(p: Pair<Double, Double>, m: Double) = p.first - m / 111_320 to p.second
    private fun searches() = server.received("pilgrim/search").size

    /** One fix a minute, as the receiver hands them over. */
    private fun feed(vararg p: Pair<Double, Double>) = p.forEach {
        // Each fix is submitted alone, as the continuous fused source would deliver it.
        PilgrimEngine.get().submitLocations(listOf(fix(it.first, it.second, t)), BackgroundWakeupSource.FUSED_CONTINUOUS)
        t += 60_000
    }

    /** A fast km (~8 m/s), then standing still until the smoothed speed falls under lowThres. */
    private fun arrive(p: Pair<Double, Double>) = feed(south(p, -1000.0), p, p, p, p, p)

    override fun options(options: PilgrimSdkOptions) {
        // The empty "note" entry exists to show that searches carry only filled entries, which is
        // why "tier=gold" is expected alone.
        options.userInfo = PilgrimUserInfo().apply { put("tier", "gold"); put("note", "") }
    }

    @Before
    fun start() = PilgrimSdk.start(app)

    @Test
    fun searchesCarryTheHostsFilledUserInfoEntries() {
        arrive(cafe)
        // single() also checks that one arrival makes exactly one search.
        assertEquals("tier=gold", server.received("pilgrim/search").single()["userInfo"])
    }

    @Test
    fun arrivesAtTheVenueUploadsTheTrailAndDeparts() {
        arrive(cafe)
        val arrival = visits.single().visit
        assertEquals("v-cafe", arrival.venue!!.id)
        assertEquals(arrival.pilgrimVisitId, Visit.getCurrentVisit(app)!!.pilgrimVisitId)
        assertTrue(decode(server.received("pilgrim/trail").single()["trails"]).contains("38.7107"))
        val history = services.databaseProvider().getTable(LocationHistoryTable::class.java)
        // After the trail upload, the stored location history is expected to be empty.
        assertTrue(history.queryPoints(LocationHistoryTable.LocationHistoryQueryBuilder()).isEmpty())
        // One more fix while still at the cafe must not cause a second search.
        feed(cafe)
        assertEquals(1, searches())

        // A fix 1 km away departs: visits/add carries the arrival's id, a departure is notified,
        // and the current visit and stop region are cleared.
        feed(south(cafe, 1000.0))
        assertEquals(arrival.pilgrimVisitId, server.received("pilgrim/visits/add").single()["visitId"])
        assertFalse(visits[1].visit.isArrival)
        assertNull(Visit.getCurrentVisit(app))
        assertNull(settings.stopRegion)
    }

    @Test
    fun stillAtTheVenueReestablishesTheFence() {
        arrive(park)
        // 120 m south is still treated as the same place, so no departure is posted and the stop
        // region is recentred on that fix.
        val inPark = south(park, 120.0)
        feed(inPark, inPark, inPark)
        assertEquals(1, server.received("pilgrim/visits/add").size)
        assertEquals(1, visits.size)
        assertNotNull(Visit.getCurrentVisit(app))
        assertEquals(inPark.first, settings.stopRegion!!.lat, 1e-9)
    }

    @Test
    fun failedSearchGivesADefaultVisitFilledInLaterWithBackoff() {
        // With the search failing, the arrival is a default visit with no id and type NONE, and
        // the exit region uses the default place size.
        server.failNext("pilgrim/search", 500)
        arrive(cafe)
        val v = visits.single().visit
        assertNull(v.pilgrimVisitId)
        assertEquals(LocationType.NONE, v.type)
        assertEquals(settings.defaultPlaceSize, settings.stopRegion!!.radius, 0.0)

        // Trace of the backoff: a second failure makes attempts 1. Rewinding the failure time 61 s
        // allows a retry that fails again and makes attempts 2. Rewinding 121 s allows a retry
        // that succeeds. The waits the test expects are therefore just under 60 s after one
        // failure and 120 s after two.
        server.failNext("pilgrim/search", 500)
        feed(cafe, cafe)
        assertEquals(2, searches())
        assertEquals(1, prefs.failedRequestSubmitAttempts)
        prefs.failedRequestSubmitTime = System.currentTimeMillis() - 61_000
        server.failNext("pilgrim/search", 500)
        feed(cafe, cafe)
        assertEquals(3, searches())
        assertEquals(2, prefs.failedRequestSubmitAttempts)
        prefs.failedRequestSubmitTime = System.currentTimeMillis() - 121_000
        feed(cafe)
        assertEquals(4, searches())
        // The successful retry arrives as a backfill notification, updates the current visit and
        // resets the attempt count.
        assertEquals("v-cafe", backfills.single().visit.venue!!.id)
        assertEquals("v-cafe", Visit.getCurrentVisit(app)!!.venue!!.id)
        assertEquals(0, prefs.failedRequestSubmitAttempts)
    }

    @Test
    fun refusedSearchStillGivesADefaultVisitWithAnExitFence() {
        // A 403 refusal is expected to be handled like a failure: a default visit with a
        // default-size exit region.
        server.failNext("pilgrim/search", 403)
        arrive(cafe)
        assertNull(visits.single().visit.pilgrimVisitId)
        assertEquals(settings.defaultPlaceSize, settings.stopRegion!!.radius, 0.0)
    }

    @Test
    fun mallModeTrailGoesThroughMultiStopWhenMallModeEnds() {
        arrive(cafe)
        // While mall mode is on, fixes are held rather than posted to multistop.
        settings.isMallModeEnabled = true
        feed(cafe, cafe)
        assertTrue(server.received("pilgrim/multistop").isEmpty())
        settings.isMallModeEnabled = false
        feed(cafe)
        val sent = server.received("pilgrim/multistop").single()
        assertEquals(Visit.getCurrentVisit(app)!!.pilgrimVisitId, sent["visitId"])
        // Turning mall mode off sends one multistop for the current visit whose trail holds the
        // two fixes fed during mall mode.
        assertEquals(2, Regex("wakeupSource").findAll(decode(sent["trail"])).count())
    }

    @Test
    fun triggerChoice() {
        arrive(cafe)
        // A 1 km region makes fixes 400 m away count as inside, so they cause neither a search nor
        // a departure.
        settings.stopRegion = StopRegion(cafe.first, cafe.second, 1000.0)
        val away = south(cafe, 400.0)
        feed(away, away, away)
        assertEquals(1, searches())
        assertTrue(server.received("pilgrim/visits/add").isEmpty())
        // a stop held 10 min past an exit forces an arrival even inside the region
        prefs.stoppedExitTime = t - 11 * 60_000
        feed(away)
        assertEquals(2, searches())
        // mall mode: leaving the stop is an exit even inside the region
        settings.stopRegion = StopRegion(cafe.first, cafe.second, 1000.0)
        settings.isMallModeEnabled = true
        feed(cafe)
        assertEquals(1, server.received("pilgrim/visits/add").size)
    }

    @Test
    fun stoppedExitForcing() {
        // single() asserts that the engine holds exactly one place detection feature.
        val f = PilgrimEngine.get().locationFeatures.filterIsInstance<PlaceDetectionFeature>().single()
        val m = 60_000L
        // Trace: the first stopped exit records t and returns false, and 9 min later is still
        // false. At 10 min it returns true and resets the time to −1, and after that it returns
        // false again. A MOVING state in between clears the timer, so 11 min later is false.
        assertFalse(f.handleStoppedExits(true, STOPPED, t))
        assertEquals(t, prefs.stoppedExitTime)
        assertFalse(f.handleStoppedExits(true, STOPPED, t + 9 * m))
        assertTrue(f.handleStoppedExits(false, STOPPED, t + 10 * m))
        assertEquals(-1L, prefs.stoppedExitTime)
        assertFalse(f.handleStoppedExits(false, STOPPED, t + 30 * m))
        f.handleStoppedExits(true, STOPPED, t)
        assertFalse(f.handleStoppedExits(true, MOVING, t + m))
        assertFalse(f.handleStoppedExits(false, STOPPED, t + 11 * m))
    }

    @Test
    fun batterySwitchesThePollingInterval() {
        // A sticky broadcast, so the SDK reads the level as level out of 100 on its next check.
        fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(EXTRA_LEVEL, level).putExtra(EXTRA_SCALE, 100))
        battery(10)
        feed(cafe)
        // At 10% battery both intervals are expected to be 600 s, and at 80% both go back to 60 s.
        assertEquals(600L, settings.pollingIntervalInSeconds)
        assertEquals(600L, settings.stopDetect.fastestIntervalInSeconds)
        battery(80)
        feed(cafe)
        assertEquals(60L, settings.pollingIntervalInSeconds)
        assertEquals(60L, settings.stopDetect.fastestIntervalInSeconds)
        val e = services.logger().createLogEntry(app)
        // Returns false when nothing changes. Once the server has set 300 s, a battery-ok check
        // neither returns true nor overrides the value. A low-battery check returns true the first
        // time and false when already applied.
        assertFalse(handleBatteryOk(settings, e))
        settings.setPollingIntervalInSeconds(300, "serversleeprequest")
        assertFalse(handleBatteryOk(settings, e))
        assertEquals(300L, settings.pollingIntervalInSeconds)
        assertTrue(handleBatteryLow(settings, e))
        assertFalse(handleBatteryLow(settings, e))
    }

    @Test
    fun motionKeepsOnlyEnterTransitions() {
        // elapsedRealtimeNanos is used as the event time; of the two transitions, only the ENTER
        // one is expected to be stored.
        val now = SystemClock.elapsedRealtimeNanos()
        PilgrimEngine.get().submitMotion(ActivityTransitionResult(listOf(
                ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, now),
                ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, now))),
                null, BackgroundWakeupSource.ACTIVITY_TRANSITION)
        val stored = services.databaseProvider().getTable(TransitionActivityTable::class.java).queryTransitionActivities(10)
        assertEquals(listOf("WALKING"), stored.map { it.type })
    }
}
