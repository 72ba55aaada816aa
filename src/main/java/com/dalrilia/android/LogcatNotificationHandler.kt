/*
 * Subclasses the SDK's notification handler so that every callback becomes one or more INFO lines
 * under TAG. Visits and backfills share one formatter, while each geofence event in a notification
 * gets its own line. MainActivity hands an instance to the SDK options and reuses TAG for its own
 * log line.
 */
package com.dalrilia.android

import android.content.Context
import android.util.Log
import com.ixtaren.pilgrim.PilgrimNotificationHandler
import com.ixtaren.pilgrim.PilgrimSdkBackfillNotification
import com.ixtaren.pilgrim.PilgrimSdkGeofenceEventNotification
import com.ixtaren.pilgrim.PilgrimSdkVisitNotification
import com.ixtaren.pilgrim.Visit

/** Writes every visit, backfill and geofence event the SDK reports to Logcat. */
class LogcatNotificationHandler : PilgrimNotificationHandler() {
    override fun handleVisit(context: Context, notification: PilgrimSdkVisitNotification) {
        // The label comes from isArrival; everything after the colon comes from describe.
        Log.i(TAG, "${if (notification.visit.isArrival) "Arrival" else "Departure"}: ${describe(notification.visit)}")
    }

    override fun handleBackfillVisit(context: Context, notification: PilgrimSdkBackfillNotification) {
        Log.i(TAG, "Backfill: ${describe(notification.visit)}")
    }

    override fun handleGeofenceEventNotification(context: Context, notification: PilgrimSdkGeofenceEventNotification) {
        // An event without a name shows its geofence id instead, and a notification with an empty
        // list logs nothing.
        notification.geofenceEvents.forEach { Log.i(TAG, "Geofence ${it.eventType}: ${it.name ?: it.geofenceId} at ${it.lat}, ${it.lng}") }
    }

    /**
     * When venue is null, the visit's type is printed in place of a name, followed by confidence
     * and the fix's coordinates.
     */
    private fun describe(visit: Visit) =
            "${visit.venue?.name ?: visit.type} (${visit.confidence}) at ${visit.location.lat}, ${visit.location.lng}"

    companion object {
        const val TAG = "Dalrilia"
    }
}
