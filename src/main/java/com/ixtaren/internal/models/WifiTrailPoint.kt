/*
 * One stored scan; toTrailPoint passes its results as the third TrailPoint argument.
 */
package com.ixtaren.internal.models

import com.ixtaren.internal.api.types.TrailPoint

data class WifiTrailPoint(val timestamp: Long, val scans: List<WifiScanResult>) {
    fun toTrailPoint() = TrailPoint(null, null, scans)
}
