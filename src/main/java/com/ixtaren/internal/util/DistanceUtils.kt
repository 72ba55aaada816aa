/*
 * Measures meters between two locations; the platform call writes a float into the one-element
 * array, which is then widened to Double.
 */
package com.ixtaren.internal.util

import android.location.Location
import com.ixtaren.api.FoursquareLocation

object DistanceUtils {
    /** Distance in meters. */
    @JvmStatic
    fun distanceBetween(a: FoursquareLocation, b: FoursquareLocation): Double {
        val results = FloatArray(1)
        Location.distanceBetween(a.lat, a.lng, b.lat, b.lng, results)
        return results[0].toDouble()
    }
}
