/*
 * Tests geofencing against the local server. fetched checks in at v-cafe, waits until a geofence
 * area is stored, checks the checksum, then submits a fix outside every fence. at submits one fix
 * at offset t from t0 and returns only the geofence events that fix produced, as "id TYPE"
 * strings. Calls must go in time order, because entrance, dwell and exit depend on the fixes
 * before them. Tests also inspect the fence cache, queued jobs and requests the server received.
 */
package com.ixtaren.internal.pilgrim

import android.net.ConnectivityManager
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.ixtaren.SdkTest
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.data.db.tables.GeofencesTable
import com.ixtaren.internal.jobs.EvernoteVenueConfirmationJob
import com.ixtaren.internal.jobs.GeofenceEventSubmissionJob
import com.ixtaren.pilgrim.PilgrimSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.PilgrimApiStub

@RunWith(RobolectricTestRunner::class)
class GeofenceTest : SdkTest() {
    /**
     * One minute in milliseconds; fix times are whole minutes after t0.
     */
    val M = 60_000L
    /**
     * Fixed when the instance is created, so all offsets in one test share a base.
     */
    val t0 = System.currentTimeMillis()
    val none = emptyList<String>()
    val c = 38.7107 to -9.1421 // g-cafe: 100 m fence, 60 m venue, 5 min dwell
    val a = 38.72 to -9.1421 // 1 km north, in no fence

    fun at(p: Pair<Double, Double>, t: Long, acc: Float = 10f): List<String> {
        // Cleared first so the result holds only events raised by this fix.
        geofenceEvents.clear()
        PilgrimEngine.get().submitLocations(listOf(fix(p.first, p.second, t0 + t, acc)), BackgroundWakeupSource.TEST)
        return events()
    }

    /**
     * Flattened because one notification can carry several events.
     */
    fun events() = geofenceEvents.flatMap { it.geofenceEvents }.map { "${it.geofenceId} ${it.eventType}" }

    fun cached() = services.databaseProvider().getTable(GeofencesTable::class.java).cachedGeoFencesV2.map { it.id }

    /**
     * single() asserts that exactly one request is queued under the tag.
     */
    fun job(tag: String) = JobManager.instance().getAllJobRequestsForTag(tag).single()

    fun fetched() {
        PilgrimSdk.checkInWithVenueId("v-cafe")
        val end = System.currentTimeMillis() + 10_000
        // The check-in fetches fences asynchronously; this polls for up to 10 s for the stored
        // area.
        while (services.sdkPreferences().currentGeofenceArea == null) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        assertEquals(server.checksum, services.sdkPreferences().geofenceChecksum)
        // A fix at a, inside no fence, gives the later fixes a starting point outside and produces
        // no events.
        assertEquals(none, at(a, 0))
    }

    @Test
    fun fetchesThenEntersDwellsAndExitsAgainstTheServer() {
        fetched()
        assertEquals(listOf("g-cafe", "g-market", "g-park"), cached())
        assertEquals(listOf("g-cafe ENTRANCE"), at(c, M))
        // Runs the submission directly with the extras of the queued request instead of waiting
        // for the scheduler.
        assertEquals(Job.Result.SUCCESS, GeofenceEventSubmissionJob().submit(job(GeofenceEventSubmissionJob.TAG).extras))
        val sent = PilgrimApiStub.decode(server.received("pilgrim/geofences/events").single()["events"])
        assertTrue(sent, "\"g-cafe\"" in sent && "\"ENTRANCE\"" in sent)
        // Six minutes after the entrance at M exceeds the 5 min dwell, so one fix yields both
        // DWELL and the venue confirmation.
        assertEquals(listOf("g-cafe DWELL", "g-cafe VENUE_CONFIRMED"), at(c, 7 * M))
        assertEquals(listOf("g-cafe EXIT"), at(a, 8 * M))
    }

    @Test
    fun refetchesNearTheEdgeOfTheStoredArea() {
        fetched()
        at(c, M)
        assertEquals(1, server.received("pilgrim/geofences").size)
        // A fix about 4.6 km from the first fetch is expected to trigger a second fetch, whose
        // cache no longer includes g-park.
        at(38.7107 to -9.0903, 2 * M) // 4.6 km east of the first fetch
        assertEquals(2, server.received("pilgrim/geofences").size)
        assertEquals(listOf("g-cafe", "g-market"), cached())
    }

    @Test
    fun dwellIsStrictExitFollowsAStayAndCoarseFixesAreIgnored() {
        fetched()
        val n80 = 38.71142 to -9.1421 // in the fence, out of the venue
        val n130 = 38.71187 to -9.1421
        // Accuracy of 300 m is ignored and 299 m is accepted, so 300 is the first rejected value.
        assertEquals(none, at(c, M, 300f))
        assertEquals(listOf("g-cafe ENTRANCE"), at(c, 2 * M, 299f))
        // 7M is exactly 5 min after the entrance at 2M and gives no dwell; 1 ms later it does, so
        // the dwell threshold is strict.
        assertEquals(none, at(n80, 7 * M))
        assertEquals(listOf("g-cafe DWELL"), at(n80, 7 * M + 1))
        // n130 lies outside the 100 m fence, but a 50 m-accuracy fix there gives no exit; the 10 m
        // fix a minute later does.
        assertEquals(none, at(n130, 8 * M, 50f))
        assertEquals(listOf("g-cafe EXIT"), at(n130, 9 * M))
        // After an exit, another fix outside gives nothing, and coming back starts a new entrance.
        assertEquals(none, at(a, 10 * M))
        assertEquals(listOf("g-cafe ENTRANCE"), at(c, 11 * M))
        assertEquals(listOf("g-cafe EXIT"), at(a, 12 * M))
    }

    @Test
    fun confirmsTheVenueThroughTheJobWhenOffline() {
        fetched()
        assertEquals(listOf("g-cafe ENTRANCE"), at(c, M))
        // With no active network, the dwell fix is expected to raise DWELL without VENUE_CONFIRMED
        // and to queue the confirmation as a job.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf("g-cafe DWELL"), at(c, 7 * M))
        geofenceEvents.clear()
        // Running the queued job's confirm with its extras delivers the confirmation as a separate
        // notification.
        EvernoteVenueConfirmationJob().confirm(app, job(EvernoteVenueConfirmationJob.TAG).extras)
        assertEquals(listOf("g-cafe VENUE_CONFIRMED"), events())
        assertEquals(listOf("g-cafe EXIT"), at(a, 8 * M))
    }
}
