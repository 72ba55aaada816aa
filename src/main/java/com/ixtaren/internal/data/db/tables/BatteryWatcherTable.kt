/*
 * Stores battery levels in integer columns, sampled at most once per 15 minutes, and serialises
 * the whole history for upload.
 */
package com.ixtaren.internal.data.db.tables

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.pilgrim.SdkPreferences
import com.ixtaren.internal.util.platform.PlatformLevel
import java.util.concurrent.TimeUnit

class BatteryWatcherTable(db: SQLiteDatabase) : BaseTable(db, "battery_watcher", "time INTEGER, level INTEGER") {

    /** The samples, oldest first, as `[{"timestamp":..,"level":..}]`. */
    fun getBatteryHistoryForApi(): String = Fson.toJson(query("time", null, null, emptyArray()) {
        // Both values are read as longs, so they appear as JSON numbers.
        mapOf("timestamp" to it.long("time"), "level" to it.long("level"))
    })

    fun takePeriodicBatterySample(context: Context, prefs: SdkPreferences) {
        val now = System.currentTimeMillis()
        // With no rows the last time is 0, so the first call always samples. After a 10:00 sample,
        // calls are ignored until 10:15.
        val last = query("time DESC", 1, null, emptyArray()) { it.long("time") }.firstOrNull() ?: 0
        if (now - last >= TimeUnit.MINUTES.toMillis(15)) put("time" to now, "level" to PlatformLevel.get().batteryLevel(context))
    }
}
