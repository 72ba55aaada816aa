/*
 * Records one location sample with its trigger, Wi-Fi scan, motion reading, wakeup source and
 * authorization, and converts it into the TrailPoint form. toTrailPoint copies the location's
 * coordinates, accuracy, speed, heading and time, together with the wakeup source and
 * authorization, into a TrailLocation. It passes the motion reading and Wi-Fi list through
 * unchanged, while trigger and used are not carried over.
 */
package com.ixtaren.internal.models

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.api.types.GoogleMotionReading
import com.ixtaren.internal.api.types.LocationAuthorization
import com.ixtaren.internal.api.types.TrailLocation
import com.ixtaren.internal.api.types.TrailPoint

internal data class LocationHistoryPoint(
    val location: FoursquareLocation,
    val trigger: String?,
    val wifi: List<WifiScanResult>?,
    val motionReading: GoogleMotionReading?,
    val used: Boolean,
    val backgroundWakeupSource: BackgroundWakeupSource,
    val locationAuthorization: LocationAuthorization
) {
    fun toTrailPoint() = TrailPoint(
            TrailLocation(
                location.lat,
                location.lng,
                location.accuracy,
                location.speed,
                location.heading,
                location.time,
                backgroundWakeupSource,
                locationAuthorization),
            motionReading,
            wifi
    )
}
