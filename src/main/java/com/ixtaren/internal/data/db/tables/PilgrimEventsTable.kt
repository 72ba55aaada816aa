/*
 * Holds PilgrimEvent JSON rows keyed by event timestamp, capped both in count and in age.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.api.types.events.PilgrimEvent
import java.util.concurrent.TimeUnit

class PilgrimEventsTable(db: SQLiteDatabase) : BaseTable(db, "pilgrim_events") {

    fun insert(event: PilgrimEvent) = putJson(event.timestamp, event)

    fun trimForLatest() =
            delete("rowid NOT IN (SELECT rowid FROM pilgrim_events ORDER BY time DESC, rowid DESC LIMIT ?)", 50)

    /**
     * Each timestamp removes every row with that exact time, so events sharing a time are deleted
     * together.
     */
    fun deletePilgrimEvents(timestamps: List<Long>) = timestamps.forEach { delete("time = ?", it) }

    fun deleteExpiredEvents() = delete("time < ?", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))

    fun getPilgrimEvents(): List<PilgrimEvent> = rows(PilgrimEvent::class.java)
}
