/*
 * Opens one SQLite file and hands out one lazily built instance per table class. Each table class
 * needs a public constructor taking SQLiteDatabase, which getTable calls by reflection; the
 * table's init then creates its schema.
 */
package com.ixtaren.internal.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The SDK's one database; each table creates its own schema when first built. */
class DatabaseProvider(context: Context) : SQLiteOpenHelper(context, "pilgrimsdk.db", null, 1) {
    private val tables = HashMap<Class<*>, Any>()

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Synchronized, so concurrent callers asking for the same class share one instance.
     */
    @Synchronized
    fun <T : Any> getTable(clazz: Class<T>): T = clazz.cast(tables.getOrPut(clazz) {
        clazz.getConstructor(SQLiteDatabase::class.java).newInstance(writableDatabase)
    })
}
