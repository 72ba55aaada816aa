package com.ixtaren.internal.pilgrim

import com.ixtaren.api.types.geofence.GeofenceEvent

/** Orders geofence events by time, then by event type. */
object GeofenceEventComparator : Comparator<GeofenceEvent> by compareBy<GeofenceEvent>({ it.timestamp }, { it.eventType })
