/*
 * Stores geofence events as JSON keyed by geofence and venue id. They are read newest first per
 * pair and pruned when their geofence is gone.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.models.GeofenceEventDB

/** A null venue id is stored as "" so that it can be matched with a `?` parameter. */
class GeofenceEventsTable(db: SQLiteDatabase) :
        BaseTable(db, "geofence_events", "time INTEGER, json TEXT, geofence_id TEXT, venue_id TEXT") {
    init {
        // Building GeofencesTable ensures the geofences table exists before
        // removeNonExistingGeofences queries it.
        GeofencesTable(db)
    }

    fun removeOldEvents(geofenceId: String, venueId: String?) = delete(MATCH, geofenceId, venueId ?: "")

    fun insert(event: GeofenceEventDB) =
            putJson(event.timestamp, event, "geofence_id" to event.geofenceId, "venue_id" to (event.venueId ?: ""))

    fun getGeofenceEventByGeofenceId(geofenceId: String, venueId: String?): List<GeofenceEventDB> =
            rows(GeofenceEventDB::class.java, "time DESC, rowid DESC", null, MATCH, geofenceId, venueId ?: "")

    /**
     * If the geofences table is empty, every event is deleted.
     */
    fun removeNonExistingGeofences() = delete("geofence_id NOT IN (SELECT id FROM geofences)")

    private companion object {
        const val MATCH = "geofence_id = ? AND venue_id = ?"
    }
}
