/*
 * Reads whether Wi-Fi is on and serves the Wi-Fi scans stored in WifiTrailsTable, judged against
 * one two-minute age limit. One call gives the latest scan as JSON whatever its age, one gives it
 * only while it is fresh, and one gives the scan nearest a given time.
 */
package com.ixtaren.internal.device

import android.content.Context
import android.net.wifi.WifiManager
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.data.db.DatabaseProvider
import com.ixtaren.internal.data.db.tables.WifiTrailsTable
import com.ixtaren.internal.models.WifiScanResult
import java.util.concurrent.TimeUnit

/** Wi-Fi state and the Wi-Fi scans stored in [WifiTrailsTable]. */
class PilgrimWifiManager(private val db: DatabaseProvider) {

    /**
     * The table is looked up from the database provider on every access, not cached.
     */
    private val table: WifiTrailsTable
        get() = db.getTable(WifiTrailsTable::class.java)

    fun isWifiOn(context: Context): Boolean =
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled

    /** The latest stored scan as JSON, or null when none is stored. */
    fun generateWifiScanParam(): String? = table.latest()?.let { Fson.toJson(it.scans) }

    /** The latest stored scan when it is less than 2 minutes old. */
    fun getWifiPointsIfValid(): List<WifiScanResult>? =
            table.latest()?.takeIf { System.currentTimeMillis() - it.timestamp < MAX_SCAN_AGE }?.scans

    /** The stored scan nearest to [time] within 2 minutes, else an empty list. */
    fun getWifiScanResultsFromDatabase(time: Long): List<WifiScanResult> = table.nearest(time, MAX_SCAN_AGE)?.scans ?: emptyList()

    companion object {
        // This is 120000 ms, so a scan taken 119999 ms ago still passes and one taken 120000 ms
        // ago does not.
        private val MAX_SCAN_AGE = TimeUnit.MINUTES.toMillis(2)
    }
}
