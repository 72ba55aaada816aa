/*
 * One geofence transition: the geofence's identity, venue and type, plus where and when the
 * transition happened.
 */
package com.ixtaren.api.types.geofence

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.pilgrim.Venue

data class GeofenceEvent(
    val geofenceId: String,
    val name: String?,
    val venueId: String?,
    val venue: Venue?,
    val eventType: GeofenceEventType,
    val geofenceType: GeofenceType,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val userStates: List<String>?
) {
    companion object {
        /**
         * Identity fields are copied from the geofence; position and timestamp come from the fix.
         * The timestamp is 0 when the fix was built from bare coordinates without time(t).
         */
        @JvmStatic
        fun fromGeofenceAndLocation(
            type: GeofenceEventType,
            geofence: Geofence,
            location: FoursquareLocation,
            userStates: List<String>?
        ) = GeofenceEvent(geofence.id, geofence.name, geofence.venueId, geofence.venue, type, geofence.type,
            location.lat, location.lng, location.time, userStates)
    }
}
