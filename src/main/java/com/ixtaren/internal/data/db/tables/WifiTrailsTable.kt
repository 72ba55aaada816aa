/*
 * Stores Wi-Fi trail points as JSON keyed by scan time, with pruning, newest-first reads and a
 * nearest-in-time lookup.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.models.WifiTrailPoint
import kotlin.math.abs

class WifiTrailsTable(db: SQLiteDatabase) : BaseTable(db, "wifi_trails") {

    fun clearOldWifiScans(before: Long) = delete("time < ?", before)

    fun queryPoints(max: Int): List<WifiTrailPoint> = newest(WifiTrailPoint::class.java, max)

    fun insert(point: WifiTrailPoint) = putJson(point.timestamp, point)

    /**
     * The window is inclusive. For example, time 1000 with a window of 500 reads rows from 500 to
     * 1500 and picks the closest; it returns null if there are none.
     */
    fun nearest(time: Long, withinMillis: Long): WifiTrailPoint? =
            rows(WifiTrailPoint::class.java, "time", null, "time BETWEEN ? AND ?", time - withinMillis, time + withinMillis)
                    .minByOrNull { abs(it.timestamp - time) }

    fun latest(): WifiTrailPoint? = newest(WifiTrailPoint::class.java, 1).firstOrNull()
}
