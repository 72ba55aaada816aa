/*
 * The kinds of transition carried in a GeofenceEvent's eventType.
 */
package com.ixtaren.api.types.geofence

enum class GeofenceEventType { ENTRANCE, DWELL, VENUE_CONFIRMED, EXIT }
