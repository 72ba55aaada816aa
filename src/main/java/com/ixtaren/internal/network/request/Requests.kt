/*
 * Builds each API request as a POST to its path, typed with the class Gson parses the answer into.
 * Calls that are sent as they are return a built FoursquareRequest. search, visitsAdd, trail and
 * multiStop return the builder itself, so PilgrimApi can add params before it builds.
 */
package com.ixtaren.internal.network.request

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.GeofenceConfirmation
import com.ixtaren.internal.api.types.StopDetectionAlgorithm
import com.ixtaren.internal.network.response.BasePilgrimResponse
import com.ixtaren.internal.network.response.FetchGeofencesResponse
import com.ixtaren.internal.network.response.PilgrimVisitResponse
import com.ixtaren.internal.pilgrim.PilgrimSearch
import com.ixtaren.pilgrim.LocationType
import com.ixtaren.pilgrim.Visit

/** The API's requests. The builders returned to PilgrimApi still get the device and trail params. */
object Requests {
    /**
     * Returns the object itself, so Java and Kotlin callers share one instance through
     * Requests.get().
     */
    @JvmStatic
    fun get(): Requests = this

    fun fetchGeofences(loc: FoursquareLocation, checksum: String?) =
            post("pilgrim/geofences", FetchGeofencesResponse::class.java).ll(loc).addParam("checksum", checksum).build()

    fun confirmGeofence(loc: FoursquareLocation, venueId: String) =
            post("pilgrim/geofences/confirm", GeofenceConfirmation::class.java).ll(loc).addParam("venueId", venueId).build()

    fun submitEventReport(events: String?, proguardUuid: String?) =
            post("pilgrim/events", BasePilgrimResponse::class.java).addParam("events", events).addParam("proguardUuid", proguardUuid).build()

    fun submitGeofenceEvents(events: String) =
            post("pilgrim/geofences/events", BasePilgrimResponse::class.java).addParam("events", events).build()

    fun checkIn(venueId: String) = post("checkins/add", BasePilgrimResponse::class.java).addParam("venueId", venueId).build()

    fun search(loc: FoursquareLocation, locationType: LocationType, batteryOk: Boolean, algo: StopDetectionAlgorithm) =
            post("pilgrim/search", PilgrimSearch::class.java).ll(loc)
                    .addParam("llAcc", loc.accuracy.toString())
                    .addParam("locationType", locationType.name)
                    .addParam("batteryOk", batteryOk.toString())
                    .addParam("algo", algo.name)

    fun visitsAdd(loc: FoursquareLocation, visit: Visit, venueId: String?, isDeparture: Boolean, provider: String?) =
            post("pilgrim/visits/add", PilgrimVisitResponse::class.java).ll(loc)
                    .addParam("visitId", visit.pilgrimVisitId)
                    .addParam("venueId", venueId ?: visit.venue?.id)
                    .addParam("arrival", visit.arrival.toString())
                    .addParam("departure", visit.departure.takeIf { it > 0 }?.toString())
                    .addParam("provider", provider)
                    .addParam("isDeparture", isDeparture.toString())

    fun trail(trails: String) = post("pilgrim/trail", BasePilgrimResponse::class.java).addParam("trails", trails)

    fun multiStop(loc: FoursquareLocation, visitId: String?, trail: String) =
            post("pilgrim/multistop", BasePilgrimResponse::class.java).ll(loc).addParam("visitId", visitId).addParam("trail", trail)

    /**
     * Fixes the method to POST and ties T to the response class.
     */
    private fun <T> post(path: String, type: Class<T>) = FoursquareRequest.Builder<T>("POST", path, type)

    /**
     * Formats the point as lat,lng; for example, 40.5 and -3.25 give "40.5,-3.25".
     */
    private fun <T> FoursquareRequest.Builder<T>.ll(loc: FoursquareLocation) = addParam("ll", "${loc.lat},${loc.lng}")
}
