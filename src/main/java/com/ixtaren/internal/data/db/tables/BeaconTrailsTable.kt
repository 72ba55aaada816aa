/*
 * Stores beacon trail points as JSON keyed by time. Rows older than a caller-given cutoff are
 * pruned, and reads return the newest first.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.models.BeaconTrailPoint

class BeaconTrailsTable(db: SQLiteDatabase) : BaseTable(db, "beacon_trails") {

    fun clearOldBeaconScans(before: Long) = delete("time < ?", before)

    fun queryPoints(max: Int): List<BeaconTrailPoint> = newest(BeaconTrailPoint::class.java, max)
}
