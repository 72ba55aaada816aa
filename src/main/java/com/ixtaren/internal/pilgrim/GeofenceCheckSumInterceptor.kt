/*
 * Runs as an OkHttp interceptor on calls through the client it is added to, and passes each
 * response on unchanged.
 */
package com.ixtaren.internal.pilgrim

import com.ixtaren.api.types.geofence.area.GeofenceRegion
import com.ixtaren.internal.api.Fson
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Watches every answer's geofence checksum. A new one is stored and the geofence area is set to an
 * empty region, so the next location refetches the geofences.
 */
class GeofenceCheckSumInterceptor(private val feature: GeofenceFeature) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val checksum = response.header("X-Pilgrim-Geofence-Checksum")
        val prefs = feature.services.sdkPreferences()
        // Only a present header that differs resets state. For example, a stored a1 and a header
        // b2 store b2 and reset the area, while a missing header changes nothing.
        if (checksum != null && checksum != prefs.geofenceChecksum) {
            prefs.geofenceChecksum = checksum
            prefs.currentGeofenceArea = Fson.toJson(GeofenceRegion(0.0, 0.0, 0.0))
        }
        return response
    }
}
