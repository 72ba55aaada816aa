package com.ixtaren.api.types.geofence

import com.ixtaren.pilgrim.Venue

/** [dwellTime] is in minutes. */
data class Geofence(
    val id: String,
    val name: String?,
    val venueId: String?,
    val venue: Venue?,
    val type: GeofenceType,
    val boundary: GeofenceBoundary?,
    val dwellTime: Long
)
