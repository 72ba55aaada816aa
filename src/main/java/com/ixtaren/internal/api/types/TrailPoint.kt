/*
 * One trail sample; each of its parts may be null.
 */
package com.ixtaren.internal.api.types

import com.ixtaren.internal.models.BeaconTrailPoint
import com.ixtaren.internal.models.WifiScanResult

/**
 * The transition string follows the motion flag, so turning motion off drops it too. For example,
 * (true, false, true, false) keeps only location and wifi.
 */
data class TrailPoint(
    val location: TrailLocation?,
    val motion: GoogleMotionReading?,
    val wifi: List<WifiScanResult>?,
    val beacons: List<BeaconTrailPoint>? = null,
    val transition: String? = null
) {
    /** A copy with the parts whose collection is disabled set to null. */
    fun filteredForPrivacySettings(location: Boolean, motion: Boolean, signal: Boolean, beacon: Boolean) = TrailPoint(
        if (location) this.location else null,
        if (motion) this.motion else null,
        if (signal) wifi else null,
        if (beacon) beacons else null,
        if (motion) transition else null
    )
}
