/*
 * A motion reading: the detected type, its confidence and the time it was taken. The nested enum
 * translates Play services DetectedActivity constants. UNKNOWN_READING gives one shared
 * placeholder with zero confidence and a zero timestamp.
 */
package com.ixtaren.internal.api.types

import com.google.android.gms.location.DetectedActivity

class GoogleMotionReading(val type: MotionType, val confidence: Int, val timestamp: Long) {

    enum class MotionType {
        IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN, TILTING, WALKING, RUNNING;

        companion object {
            /** Maps a DetectedActivity type constant; anything else is UNKNOWN. */
            @JvmStatic
            fun fromDetectedActivityMagicInt(i: Int): MotionType = when (i) {
                DetectedActivity.IN_VEHICLE -> IN_VEHICLE
                DetectedActivity.ON_BICYCLE -> ON_BICYCLE
                DetectedActivity.ON_FOOT -> ON_FOOT
                DetectedActivity.STILL -> STILL
                DetectedActivity.TILTING -> TILTING
                DetectedActivity.WALKING -> WALKING
                DetectedActivity.RUNNING -> RUNNING
                else -> UNKNOWN
            }
        }
    }

    companion object {
        /**
         * JvmField makes this a plain static field for Java callers, with no getter.
         */
        @JvmField
        val UNKNOWN_READING = GoogleMotionReading(MotionType.UNKNOWN, 0, 0)
    }
}
