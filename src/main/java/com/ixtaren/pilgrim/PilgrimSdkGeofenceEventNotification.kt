/*
 * Carries a batch of geofence events to handleGeofenceEventNotification.
 */
package com.ixtaren.pilgrim

import com.ixtaren.api.types.geofence.GeofenceEvent

class PilgrimSdkGeofenceEventNotification(val geofenceEvents: List<GeofenceEvent>)
