/*
 * Reads provider state and the last network fix from the system LocationManager, converting the
 * fix to FoursquareLocation.
 */
package com.ixtaren.internal.device

import android.content.Context
import android.location.LocationManager
import com.ixtaren.api.FoursquareLocation

/** Wrapper over Android's LocationManager. */
class PilgrimLocationManager {

    private fun manager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun areAllProvidersDisabled(context: Context): Boolean = manager(context).let {
        // True only when both GPS and network are off; either one enabled gives false.
        !it.isProviderEnabled(LocationManager.GPS_PROVIDER) && !it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun isNetworkProviderDisabled(context: Context): Boolean = !manager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /** The last known network fix, or null when there is none or no location permission. */
    fun getCurrentLocationLowPower(context: Context): FoursquareLocation? = try {
        // No new fix is requested, so an old cached location can be returned.
        manager(context).getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { FoursquareLocation(it) }
    } catch (e: SecurityException) {
        null
    }
}
