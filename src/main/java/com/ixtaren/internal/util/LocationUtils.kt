/*
 * Tests a location against circular stop regions, geofence boundaries and geofence regions. Every
 * check measures from the circle's center through DistanceUtils, which returns meters, so radii
 * must be in meters too.
 */
package com.ixtaren.internal.util

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.api.types.StopRegion
import com.ixtaren.api.types.geofence.GeofenceBoundary
import com.ixtaren.api.types.geofence.area.GeofenceRegion

/**
 * The outside checks subtract accuracy first. With radius 100, a fix 130 m away with accuracy 40
 * gives 90, so it is not outside. The edge check with radius 100 turns true from 80 m out.
 */
object LocationUtils {
    /** Outside even allowing for the fix's accuracy. */
    @JvmStatic
    fun isOutsideOfStopRegion(region: StopRegion, location: FoursquareLocation): Boolean =
        distance(region.lat, region.lng, location) - location.accuracy > region.radius

    /**
     * Unlike the two outside checks, this ignores the fix's accuracy: only the center distance
     * counts, and a point on the boundary is inside.
     */
    @JvmStatic
    fun isInsideOfGeofenceBoundary(boundary: GeofenceBoundary, location: FoursquareLocation): Boolean =
        distance(boundary.lat, boundary.lng, location) <= boundary.radius

    /** Outside even allowing for the fix's accuracy. */
    @JvmStatic
    fun isOutsideOfGeofenceArea(boundary: GeofenceBoundary, location: FoursquareLocation): Boolean =
        distance(boundary.lat, boundary.lng, location) - location.accuracy > boundary.radius

    /** At or beyond 80% of the radius; an empty (0 radius) region always counts. */
    @JvmStatic
    fun isCloseToEdgeOfGeofenceRegion(region: GeofenceRegion, location: FoursquareLocation): Boolean =
        region.radius == 0.0 || distance(region.lat, region.lng, location) >= 0.8 * region.radius

    /**
     * Builds a location from the center coordinates so DistanceUtils can measure to the fix.
     */
    private fun distance(lat: Double, lng: Double, location: FoursquareLocation) =
        DistanceUtils.distanceBetween(FoursquareLocation(lat, lng), location)
}
