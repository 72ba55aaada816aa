/*
 * Lets an app exercise its notification handler. A background thread runs a real server search at
 * the given coordinates, builds a Visit from the answer and passes it to the configured handler's
 * handleVisit. Every collaborator comes from CompletePilgrimServices.get().
 */
package com.ixtaren.pilgrim

import android.content.Context
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.api.extensions.getResponseOrThrow
import com.ixtaren.internal.pilgrim.CompletePilgrimServices

object PilgrimNotificationTester {
    /** Asks the server for the visit at lat/lng and hands it to the app's handler, off the main thread. */
    @JvmStatic
    fun sendTestVisitArrivalAtLocation(context: Context, lat: Double, lng: Double, isDeparture: Boolean) {
        // The thread captures only the application context, so an Activity passed in is not held
        // for the length of the request.
        val appContext = context.applicationContext
        Thread {
            val services = CompletePilgrimServices.get()
            try {
                val now = System.currentTimeMillis()
                // The fix is stamped with the current time and a fixed 10 m accuracy.
                val loc = FoursquareLocation(lat, lng).time(now).apply { accuracy = 10.0 }
                val logItem = services.logger().createLogEntry(appContext)
                // getResponseOrThrow turns a failed search into an exception, which the catch
                // below logs.
                val search = services.api().pilgrimSearch(loc, true, logItem, LocationType.UNKNOWN, true)
                        .getResponseOrThrow(services.settings(), logItem)
                val visit = Visit(search.pilgrimVisitId, search.topVenue, search.locationType(), now, search.confidence(),
                        loc, services.wifiManager().generateWifiScanParam(), search.otherPossibleVenues,
                        services.settings().stopDetectionAlgo, search.segments, search.userStates, null)
                // A nonzero departure makes visit.isArrival false, so the handler receives a
                // departure.
                if (isDeparture) visit.departure = now
                services.sdkOptions().notificationHandler.handleVisit(appContext, PilgrimSdkVisitNotification(visit, loc))
            } catch (e: Exception) {
                // Failures are logged at ERROR instead of thrown, since nothing on this thread
                // could catch them.
                services.logger().addPublicLogNote(LogLevel.ERROR, "Test visit notification failed", e)
            }
        }.start()
    }
}
