/*
 * A debug log with separate columns for time, level, notes, motion, trigger and optional position,
 * read back oldest first as DebugLogItem.
 */
package com.ixtaren.internal.data.db.tables

import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.logging.PilgrimLogItem
import com.ixtaren.pilgrim.DebugLogItem
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimLogEntry

class DebugLogTable(db: SQLiteDatabase) :
        BaseTable(db, "debug_logs", "time INTEGER, level TEXT, notes TEXT, motion TEXT, trig TEXT, location TEXT") {

    fun insertLogItem(entry: PilgrimLogEntry) {
        val item = entry as? PilgrimLogItem
        // Entries that are not PilgrimLogItem get the current time, their toString and no
        // location. The location column is filled only when the item reports one.
        put("time" to (item?.time ?: System.currentTimeMillis()), "level" to LogLevel.INFO,
                "notes" to (item?.toString(false) ?: entry.toString()), "motion" to entry.motion, "trig" to entry.trigger,
                "location" to item?.takeIf { it.hasLocation() }?.let { "${it.lat}, ${it.lng}" })
    }

    fun insertNote(level: LogLevel, msg: String?) = put("time" to System.currentTimeMillis(), "level" to level, "notes" to msg)

    fun getLogs(): List<DebugLogItem> = query("time, rowid", null, null, emptyArray()) {
        // The level column holds the enum name written by put, and valueOf turns it back; a null
        // level throws.
        DebugLogItem(it.long("time"), LogLevel.valueOf(it.str("level")!!), it.str("notes"), it.str("motion"), it.str("trig"), it.str("location"))
    }
}
