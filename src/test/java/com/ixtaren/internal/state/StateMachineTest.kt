/*
 * Tests the state-machine stop detection, turned on before each test after the base configuration.
 * at submits one fused fix at a whole minute after t0, at the cafe by default. wifi fakes a
 * connection to a network and then advances the main looper, so delayed work such as a wifi
 * arrival timer runs. Tests check location history use, mall-mode multistop, arrival and
 * departure, and how wifi changes and their stored timestamps affect stops.
 */
package com.ixtaren.internal.state

import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import com.ixtaren.SdkTest
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.data.db.tables.LocationHistoryTable
import com.ixtaren.internal.models.ConnectedWifiInfo
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import server.PilgrimApiStub
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class StateMachineTest : SdkTest() {
    /**
     * Ten minutes back, so fixes at minutes 0 to 6 all have past timestamps.
     */
    private val t0 = System.currentTimeMillis() - 600_000
    private val settings get() = services.settings()

    @Before
    fun stateMachineOn() = settings.setStateMachineStopDetection(true)

    private fun at(minute: Int, acc: Float = 10f, lat: Double = 38.7107) = PilgrimEngine.get()
            .submitLocations(listOf(fix(lat, -9.1421, t0 + minute * 60_000L, acc)), BackgroundWakeupSource.FUSED_CONTINUOUS)

    /**
     * Sets the connection info first, so whatever handles the broadcast reads this SSID, then
     * idles wait seconds of simulated time.
     */
    private fun wifi(ssid: String, wait: Long = 30) {
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)))
        ShadowLooper.idleMainLooper(wait, SECONDS)
    }

    @Test
    fun locationsKeepHistoryAndMallTrailThenArriveAndDepart() {
        settings.isMallModeEnabled = true
        // A 600 m-accuracy fix is rejected with one INFO log saying hacc was too high, but it is
        // still kept in history as unused.
        at(0, 600f)
        assertEquals(listOf(true), PilgrimSdk.debugLogs.filter { it.level == LogLevel.INFO }.map { "hacc was too high" in it.notes!! })
        at(1)
        val history = services.databaseProvider().getTable(LocationHistoryTable::class.java)
                .queryPoints(LocationHistoryTable.LocationHistoryQueryBuilder())
        assertEquals(listOf(false, true), history.map { it.used })
        assertTrue(visits.isEmpty())
        // The third fix is expected to produce the arrival at v-cafe.
        at(2)
        val visit = visits.single().visit
        assertEquals("v-cafe", visit.venue!!.id)
        at(3); at(4)
        settings.isMallModeEnabled = false
        // Turning mall mode off is expected to send one multistop whose trail holds two lat
        // entries, from minutes 3 and 4.
        at(5)
        val stop = server.received("pilgrim/multistop").single()
        assertEquals(visit.pilgrimVisitId, stop["visitId"])
        assertEquals(2, PilgrimApiStub.decode(stop["trail"]).split("\"lat\"").size - 1)
        // A fix about 2 km north departs, posting visits/add with provider placeDetection and a
        // departure time.
        at(6, lat = 38.73)
        assertEquals("placeDetection", server.received("pilgrim/visits/add").single()["provider"])
        assertTrue(visits[1].visit.departure > 0)
    }

    @Test
    fun stayingOnANewWifiPastTheCooldownArrives() {
        at(0)
        // After 29 s there is no visit, and one more second gives the arrival, so the wifi
        // cooldown is 30 s.
        wifi("\"CafeNet\"", 29)
        assertTrue(visits.isEmpty())
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals("v-cafe", visits.single().visit.venue!!.id)
    }

    @Test
    fun staleSameOrLeftWifiGivesNoStop() {
        at(0)
        val prefs = services.sdkPreferences()
        val store = app.getSharedPreferences("PilgrimSdkPrefs", 0)
        // Writes the stored timestamp directly to backdate the last wifi connection by ms.
        fun age(ms: Long) = store.edit().putLong("last_connected_wifi_timestamp", System.currentTimeMillis() - ms).commit()
        // A 3-hour-old Home connection is replaced by Office. Office again after a minute only
        // refreshes the timestamp. Cafe is then dropped, by an empty connection, before 30 s pass,
        // so no visit results.
        prefs.setLastConnectedWifiInfo(ConnectedWifiInfo("Home"))
        age(3 * 3600_000L)
        wifi("Office")
        assertTrue("Office" in prefs.lastConnectedWifiInfo!!.ssid!!)
        age(60_000)
        wifi("Office")
        assertTrue(prefs.lastConnectedWifiTimestamp > System.currentTimeMillis() - 30_000)
        wifi("Cafe", 0)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance())
        ShadowLooper.idleMainLooper(30, SECONDS)
        assertTrue(visits.isEmpty())
    }
}
