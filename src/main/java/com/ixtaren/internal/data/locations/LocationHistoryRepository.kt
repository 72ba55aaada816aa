/*
 * Adds a history point by fetching LocationHistoryTable from DatabaseProvider on every call; the
 * provider reuses one table instance.
 */
package com.ixtaren.internal.data.locations

import com.ixtaren.internal.data.db.DatabaseProvider
import com.ixtaren.internal.data.db.tables.LocationHistoryTable
import com.ixtaren.internal.models.LocationHistoryPoint

class LocationHistoryRepository(private val db: DatabaseProvider) {
    internal fun addToLocationHistory(point: LocationHistoryPoint) = db.getTable(LocationHistoryTable::class.java).insert(point)
}
