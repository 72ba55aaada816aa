/*
 * Stores location history points as JSON keyed by each fix's time. Callers choose the order and
 * row limit through LocationHistoryQueryBuilder, and queryPoints turns that into a newest-first or
 * oldest-first read.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.api.types.GoogleMotionReading
import com.ixtaren.internal.api.types.LocationAuthorization
import com.ixtaren.internal.models.LocationHistoryPoint
import com.ixtaren.internal.models.WifiScanResult

class LocationHistoryTable(db: SQLiteDatabase) : BaseTable(db, "location_history") {

    fun clearOldLocations(before: Long) = delete("time < ?", before)

    fun insert(location: FoursquareLocation, wifi: List<WifiScanResult>?, trigger: String?, motionReading: GoogleMotionReading,
               used: Boolean, wakeupSource: BackgroundWakeupSource, locationAuth: LocationAuthorization) =
            insert(LocationHistoryPoint(location, trigger, wifi, motionReading, used, wakeupSource, locationAuth))

    /**
     * The row time is the fix time, not the insert time. A fix with time 0 therefore sorts first
     * and falls under any positive clearOldLocations cutoff.
     */
    internal fun insert(point: LocationHistoryPoint) = putJson(point.location.time, point)

    /**
     * Without limit, every row is returned; descending() with limit(10) gives the ten latest
     * fixes.
     */
    internal fun queryPoints(builder: LocationHistoryQueryBuilder): List<LocationHistoryPoint> =
            if (builder.desc) newest(LocationHistoryPoint::class.java, builder.max)
            else rows(LocationHistoryPoint::class.java, limit = builder.max)

    class LocationHistoryQueryBuilder {
        internal var desc = false
        internal var max: Int? = null

        fun descending() = apply { desc = true }

        fun limit(n: Int) = apply { max = n }
    }
}
