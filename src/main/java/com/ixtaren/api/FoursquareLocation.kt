/*
 * A coordinate pair with optional accuracy, speed, heading and fix time. It is built from raw
 * coordinates or from an Android Location, and time(t) sets the time in a chain.
 */
package com.ixtaren.api

import android.location.Location

class FoursquareLocation(val lat: Double, val lng: Double) {
    var accuracy: Double = 0.0
    var speed: Double = 0.0
    var heading: Double = 0.0
    var time: Long = 0

    constructor(location: Location) : this(location.latitude, location.longitude) {
        accuracy = location.accuracy.toDouble()
        speed = location.speed.toDouble()
        heading = location.bearing.toDouble()
        time = location.time
    }

    /**
     * For example, lat 91.0 is invalid, and so is the exact point lat 0.0, lng 0.0.
     */
    val isValid: Boolean
        get() = lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)

    fun time(t: Long): FoursquareLocation {
        time = t
        return this
    }
}
