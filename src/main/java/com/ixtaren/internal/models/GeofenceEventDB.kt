package com.ixtaren.internal.models

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.api.types.geofence.GeofenceEventType
import com.ixtaren.api.types.geofence.GeofenceType

/** The latest stored event of one geofence and venue pair. */
class GeofenceEventDB(
    val geofenceId: String,
    val name: String?,
    val venueId: String?,
    val geofenceEventType: GeofenceEventType,
    val geofenceType: GeofenceType,
    val timestamp: Long,
    val location: FoursquareLocation
)
