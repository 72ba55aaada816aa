/*
 * One immutable trail fix, tagged with its wakeup source and permission level.
 */
package com.ixtaren.internal.api.types

class TrailLocation(
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
    val speed: Double,
    val heading: Double,
    val time: Long,
    val wakeupSource: BackgroundWakeupSource,
    val locationAuth: LocationAuthorization
)
