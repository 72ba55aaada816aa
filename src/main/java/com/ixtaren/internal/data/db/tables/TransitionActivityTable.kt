/*
 * Stores activity-transition trail points as JSON keyed by their time. A batch insert writes one
 * row per point, and reads return up to max rows, newest first.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.models.TransitionActivityTrailPoint

class TransitionActivityTable(db: SQLiteDatabase) : BaseTable(db, "transition_activity") {

    fun insert(points: List<TransitionActivityTrailPoint>) = points.forEach { putJson(it.time, it) }

    fun queryTransitionActivities(max: Int): List<TransitionActivityTrailPoint> =
            newest(TransitionActivityTrailPoint::class.java, max)
}
