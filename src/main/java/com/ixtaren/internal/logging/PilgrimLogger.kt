/*
 * Declares the SDK's logging calls: internal and public notes at a LogLevel, each with or without
 * a throwable, adding a whole log entry, and creating an entry for a context.
 */
package com.ixtaren.internal.logging

import android.content.Context
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimLogEntry

interface PilgrimLogger {
    fun addInternalLogNote(level: LogLevel, msg: String?)
    fun addInternalLogNote(level: LogLevel, msg: String?, throwable: Throwable?)
    fun addLogItem(logItem: PilgrimLogEntry?)
    fun addPublicLogNote(level: LogLevel, msg: String?)
    fun addPublicLogNote(level: LogLevel, msg: String?, throwable: Throwable?)
    fun createLogEntry(context: Context?): PilgrimLogEntry
}
