package com.ixtaren.api.types.geofence

/** A circular geofence boundary (radius in meters). */
data class GeofenceBoundary(val lat: Double, val lng: Double, val radius: Double)
