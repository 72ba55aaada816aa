/*
 * Builds the visit-related API requests and sends them synchronously on the calling thread. Each
 * public call gets a builder from Requests and may add more params. It then goes through submit,
 * which adds the shared params and hands the request to RequestExecutor.submitBlocking. Only the
 * search is throttled, by the daily ping count kept in SdkPreferences.
 */
package com.ixtaren.internal.network

import android.content.Context
import android.telephony.TelephonyManager
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.StopDetectionAlgorithm
import com.ixtaren.internal.network.request.FoursquareRequest
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.internal.network.response.BasePilgrimResponse
import com.ixtaren.internal.network.response.PilgrimVisitResponse
import com.ixtaren.internal.pilgrim.PilgrimSearch
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.util.AndroidUtil
import com.ixtaren.internal.util.PilgrimApiUtils
import com.ixtaren.internal.util.PilgrimEngineUtils
import com.ixtaren.pilgrim.LocationType
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.PilgrimSdk
import com.ixtaren.pilgrim.Visit
import java.util.Date

/** The visit calls of the API; each request carries the device object and the host's user info. */
class PilgrimApi(private val services: PilgrimServiceContainer.PilgrimServices) {

    /** A test search (isTest) leaves the battery and trail history out. */
    fun pilgrimSearch(loc: FoursquareLocation, batteryOk: Boolean, logItem: PilgrimLogEntry, locationType: LocationType,
                      isTest: Boolean, algo: StopDetectionAlgorithm = services.settings().stopDetectionAlgo): Result<PilgrimSearch> {
        val prefs = services.sdkPreferences()
        // The ping is counted before the throttle check, so a refused search still counts toward
        // the day's total.
        prefs.incrementTotalPingsForDay(Date())
        if (PilgrimEngineUtils.shouldThrottleNetwork(prefs)) {
            logItem.addNote("Too many server pings today, search not sent")
            // A throttled search never reaches the network; the caller gets a local 429 error
            // shaped like a server one.
            return Result(null, FoursquareError(429, "throttled", "Daily ping limit reached"))
        }
        logItem.setDidPingServer(true)
        val builder = Requests.get().search(loc, locationType, batteryOk, algo)
        if (!isTest) {
            PilgrimApiUtils.addBatteryParamsForApiCall(services, builder)
            PilgrimApiUtils.addHistoryParamsForApiCall(services, builder, 50)
        }
        // The search takes its carrier flag from the settings, while visitsAdd and pilgrimTrail
        // take theirs from the caller.
        return submit(builder, services.settings().shouldCollectCarrierId())
    }

    fun visitsAdd(loc: FoursquareLocation, visit: Visit, venueId: String?, isDeparture: Boolean,
                  collectCarrier: Boolean, providerName: String?): Result<PilgrimVisitResponse> =
            submit(Requests.get().visitsAdd(loc, visit, venueId, isDeparture, providerName), collectCarrier)

    fun pilgrimTrail(trails: String, collectCarrier: Boolean): Result<BasePilgrimResponse> =
            submit(Requests.get().trail(trails), collectCarrier)

    fun multiStop(loc: FoursquareLocation, visitId: String?, trail: String): Result<BasePilgrimResponse> =
            submit(Requests.get().multiStop(loc, visitId, trail), services.settings().shouldCollectCarrierId())

    private fun <T> submit(builder: FoursquareRequest.Builder<T>, collectCarrier: Boolean): Result<T> {
        val context = PilgrimSdk.get().context
        // The carrier name is read only when asked for, and a missing telephony service makes the
        // as? cast give null.
        val carrier = if (collectCarrier) {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName
        } else null
        // The name of the current location authorization value goes into the device object.
        val locationAuth = AndroidUtil.getCurrentLocationAuthorization(context).name
        builder.addParam("device", PilgrimApiUtils.getDeviceObjectForApi(locationAuth, carrier))
        builder.addParam("userInfo", PilgrimEngineUtils.getSdkUserInfoAsArgs(services.sdkOptions().userInfo))
        // This blocks until RequestExecutor returns, and HTTP and I/O failures come back inside
        // the Result.
        return services.requestExecutor().submitBlocking(builder.build())
    }
}
