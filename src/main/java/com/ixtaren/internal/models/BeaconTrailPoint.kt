/*
 * One beacon reading; toTrailPoint wraps it alone in a list inside a TrailPoint.
 */
package com.ixtaren.internal.models

import com.ixtaren.internal.api.types.TrailPoint

data class BeaconTrailPoint(val id: String, val rssi: Int, val timestamp: Long) {
    fun toTrailPoint() = TrailPoint(null, null, null, listOf(this))
}
