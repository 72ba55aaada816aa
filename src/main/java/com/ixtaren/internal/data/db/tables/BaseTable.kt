/*
 * Base class for the SDK's tables. The constructor creates the table if it is missing; subclasses
 * add rows with put or putJson and read them with query, rows or newest. JSON rows go through
 * Fson, so a row that fails to parse is skipped instead of thrown.
 */
package com.ixtaren.internal.data.db.tables

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixtaren.internal.api.Fson

/** A table named [name]; by default rows are a time and a JSON document. */
abstract class BaseTable(protected val db: SQLiteDatabase, private val name: String, columns: String = "time INTEGER, json TEXT") {
    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS $name ($columns)")
    }

    fun clear() {
        db.delete(name, null, null)
    }

    protected fun delete(where: String, vararg args: Any) {
        // Every argument is bound as text through toString.
        db.delete(name, where, args.map { it.toString() }.toTypedArray())
    }

    protected fun put(vararg values: Pair<String, Any?>) {
        val cv = ContentValues()
        // Long and Int are stored as integers. Anything else, enums and Booleans included, is
        // stored as its toString, and null as SQL NULL.
        values.forEach { (k, v) ->
            when (v) {
                is Long -> cv.put(k, v)
                is Int -> cv.put(k, v)
                else -> cv.put(k, v?.toString())
            }
        }
        db.insert(name, null, cv)
    }

    protected fun putJson(time: Long, obj: Any, vararg extra: Pair<String, Any?>) =
            put("time" to time, "json" to Fson.toJson(obj), *extra)

    /**
     * use closes the cursor. Rows for which map returns null are left out, so the list can be
     * shorter than limit.
     */
    protected fun <T> query(orderBy: String, limit: Int?, where: String?, args: Array<out Any>, map: (Cursor) -> T?): List<T> =
            db.query(name, null, where, args.map { it.toString() }.toTypedArray(), null, null, orderBy, limit?.toString()).use { c ->
                ArrayList<T>().apply { while (c.moveToNext()) map(c)?.let { add(it) } }
            }

    /**
     * Defaults to oldest first, with rowid breaking ties between equal times.
     */
    protected fun <T> rows(clazz: Class<T>, orderBy: String = "time, rowid", limit: Int? = null, where: String? = null, vararg args: Any): List<T> =
            query(orderBy, limit, where, args) { Fson.fromJson(it.str("json"), clazz) }

    protected fun <T> newest(clazz: Class<T>, max: Int?): List<T> = rows(clazz, "time DESC, rowid DESC", max)

    protected fun Cursor.str(col: String): String? = getString(getColumnIndexOrThrow(col))

    protected fun Cursor.long(col: String): Long = getLong(getColumnIndexOrThrow(col))
}
