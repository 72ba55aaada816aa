/*
 * The base class the host app extends to receive notifications. Only visits must be handled;
 * backfill and geofence events default to doing nothing.
 */
package com.ixtaren.pilgrim

import android.content.Context

abstract class PilgrimNotificationHandler {
    abstract fun handleVisit(context: Context, notification: PilgrimSdkVisitNotification)

    open fun handleBackfillVisit(context: Context, notification: PilgrimSdkBackfillNotification) {}

    open fun handleGeofenceEventNotification(context: Context, notification: PilgrimSdkGeofenceEventNotification) {}
}
