package com.ixtaren.internal.network.response

import com.ixtaren.api.types.geofence.Geofence
import com.ixtaren.api.types.geofence.area.GeofenceRegion

/** The geofences near a point and the [area] they cover. */
class FetchGeofencesResponse(val area: GeofenceRegion?, val geofences: List<Geofence>?, val checksum: String?)
