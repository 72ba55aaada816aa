package com.ixtaren.internal.notifications

import android.content.Context
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.network.response.BasePilgrimResponse
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.PilgrimSdkVisitNotification
import com.ixtaren.pilgrim.Visit

/**
 * Passes visits to the host app's notification handler, gated by the stored notification config.
 */
class VisitsNotificationService(private val services: PilgrimServiceContainer.PilgrimServices) {
    /** Hands the visit to the app's handler unless the notification config turns it off; true if handled. */
    @Suppress("UNUSED_PARAMETER")
    fun notifyVisit(context: Context, visit: Visit, location: FoursquareLocation, logItem: PilgrimLogEntry,
                    response: BasePilgrimResponse?): Boolean {
        val config = services.notificationConfig().current()
        // Arrivals are gated by sendArrival and departures by sendDeparture; a kind that is turned
        // off returns false without calling the handler.
        if (!(if (visit.isArrival) config.sendArrival else config.sendDeparture)) {
            logItem.addNote("Visit notification turned off by the notification config")
            return false
        }
        return try {
            // An exception from the handler does not escape to the caller. It is reported to the
            // host's exception handler, logged as a public note, and false is returned.
            services.sdkOptions().notificationHandler.handleVisit(context, PilgrimSdkVisitNotification(visit, location))
            true
        } catch (e: Exception) {
            services.sdkOptions().exceptionHandler.logException(e)
            services.logger().addPublicLogNote(LogLevel.ERROR, "There was an exception while handling a visit notification", e)
            false
        }
    }
}
