package com.ixtaren.api.types.geofence.area

/** The area that the fetched geofences cover. */
data class GeofenceRegion(val lat: Double, val lng: Double, val radius: Double)
