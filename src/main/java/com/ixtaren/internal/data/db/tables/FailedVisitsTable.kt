/*
 * Stores a visit as JSON stamped with the insert time, with the location serialised into its own
 * column.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.Fson
import com.ixtaren.pilgrim.Visit

class FailedVisitsTable(db: SQLiteDatabase) : BaseTable(db, "failed_visits", "time INTEGER, json TEXT, location TEXT") {

    fun insertFailedVisit(visit: Visit, location: FoursquareLocation) =
            putJson(System.currentTimeMillis(), visit, "location" to Fson.toJson(location))
}
