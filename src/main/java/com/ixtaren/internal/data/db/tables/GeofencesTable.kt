/*
 * Caches geofences as id plus JSON, read back in insertion order; insertAll appends one row for
 * each geofence.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.api.types.geofence.Geofence
import com.ixtaren.internal.api.Fson

class GeofencesTable(db: SQLiteDatabase) : BaseTable(db, "geofences", "id TEXT, json TEXT") {
    val cachedGeoFencesV2: List<Geofence>
        get() = rows(Geofence::class.java, "rowid")

    fun insertAll(geofences: List<Geofence>) = geofences.forEach { put("id" to it.id, "json" to Fson.toJson(it)) }
}
