/*
 * Marks a geofence as a venue's or a custom area; copied into each GeofenceEvent.
 */
package com.ixtaren.api.types.geofence

enum class GeofenceType { VENUE, CUSTOM }
