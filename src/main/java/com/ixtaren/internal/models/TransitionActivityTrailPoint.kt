/*
 * toTrailPoint passes the type name as the transition argument and leaves the first three
 * TrailPoint arguments null.
 */
package com.ixtaren.internal.models

import com.ixtaren.internal.api.types.TrailPoint

/** An activity transition ENTER event; [type] is a GoogleMotionReading.MotionType name. */
data class TransitionActivityTrailPoint(val time: Long, val type: String) {
    fun toTrailPoint() = TrailPoint(null, null, null, transition = type)
}
