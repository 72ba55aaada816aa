/*
 * Builds shareable debugging attachments: SDK debug info as text, the chucker transactions table
 * as JSON, formatted log entries, and a copy of the SDK database. Each one is written into the
 * shared directory of PilgrimDebuggingFileProvider and returned as a content Uri. buildLogs runs
 * all four builders, catches each failure on its own, and returns only the Uris that were
 * produced.
 */
package com.ixtaren.pilgrimsdk.debugging

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.ixtaren.internal.util.DateTimeUtils
import com.ixtaren.internal.util.FsLog
import com.ixtaren.pilgrim.DebugLogItem
import com.ixtaren.pilgrim.PilgrimSdk
import com.ixtaren.pilgrimsdk.debugging.chucker.TransactionDao
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate")
object LogFileHelper {

    @Suppress("ComplexMethod")
    @JvmStatic
    fun buildChuckLogsFile(context: Context, fileName: String): Uri? {
        val dbFile = context.getDatabasePath("chucker.db")
        // The database is opened read-write, and use closes both the cursor and the database
        // before the return. If opening throws, the exception goes to the caller. The null return
        // below is reached only when openDatabase returns null.
        SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)?.use { db ->
            db.query("transactions", null, null, null, null, null, null).use { cursor ->
                val transactions = mutableListOf<TransactionDao>()

                // Walks every row of the table; an empty table produces an empty JSON array.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val transaction = cursorToTransactionDao(cursor)
                        transactions.add(transaction)
                        cursor.moveToNext()
                    }
                }

                val logsJson = Gson().toJson(transactions)
                return buildAttachmentFileUri(context, fileName, logsJson)
            }
        }

        return null
    }

    @Suppress("ComplexMethod")
    private fun cursorToTransactionDao(openCursor: Cursor) = TransactionDao(
            openCursor.getLong(1),
            openCursor.getLong(2),
            openCursor.getLong(3),
            openCursor.getString(4),
            openCursor.getString(5),
            openCursor.getString(6),
            openCursor.getString(7),
            openCursor.getString(8),
            openCursor.getString(9),
            openCursor.getLong(10),
            openCursor.getString(11),
            openCursor.getString(12),
            openCursor.getString(13),
            openCursor.getInt(14) != 0,
            openCursor.getInt(15),
            openCursor.getString(16),
            openCursor.getString(17),
            openCursor.getLong(18),
            openCursor.getString(19),
            openCursor.getString(20),
            openCursor.getString(21),
            openCursor.getInt(22) != 0
    )

    @JvmStatic
    fun buildPilgrimLogsFile(context: Context, fileName: String, logs: List<DebugLogItem>): Uri? {
        val logsStringBuilder = StringBuilder()

        // "HH" is the 24-hour clock, so 01:00 and 13:00 print apart.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        // Each entry is written as a timestamp line followed by its toString output, with nothing
        // appended after it.
        for (log in logs) {
            val date = Date(log.timestamp)
            logsStringBuilder.append(dateFormat.format(date)).append("\n")
            logsStringBuilder.append(log.toString())
        }

        return buildAttachmentFileUri(context, fileName, logsStringBuilder.toString())
    }

    @JvmStatic
    fun buildPilgrimDebugInfoFile(context: Context, fileName: String): Uri? {
        val debugInfo = PilgrimSdk.debugInfo
        return buildAttachmentFileUri(context, fileName, debugInfo)
    }

    @JvmStatic
    fun buildPilgrimDatabaseFile(context: Context): Uri? {
        // The copy goes into the shared directory as pilgrimsdk.txt and overwrites any earlier
        // copy.
        val file = PilgrimDebuggingFileProvider.copyToFileProvider(context, context.getDatabasePath("pilgrimsdk.db").absoluteFile, "pilgrimsdk.txt")
        return PilgrimDebuggingFileProvider.getUriForFile(context, file)
    }

    private fun buildAttachmentFileUri(context: Context, fileName: String, data: String): Uri? {
        // Returns null when createSharedFile fails, for example when a file with this name already
        // exists, because create refuses existing files.
        return PilgrimDebuggingFileProvider.createSharedFile(context, fileName)?.let {
            it.writeText(data)
            return PilgrimDebuggingFileProvider.getUriForFile(context, it)
        }
    }

    /**
     * The default suffix has fourteen digits and changes only once per second. Two calls within
     * the same second reuse names, so those attachments come back null.
     */
    fun buildLogs(context: Context, logs: List<DebugLogItem>, fileSuffix: String = DateTimeUtils.getNowStringInFormat("yyyyMMddHHmmss")): List<Uri> {
        val debugInfo: Uri? = try {
            buildPilgrimDebugInfoFile(context, "Pilgrim SDK Debug Info- $fileSuffix.txt")
        } catch (t: Throwable) {
            FsLog.e("Could not generate SDK Debug Logs", t)
            null
        }

        val chuckLogsFile: Uri? = try {
            buildChuckLogsFile(context, "Chuck SDK Logs - $fileSuffix.json")
        } catch (t: Throwable) {
            FsLog.e("Could not generate SDK ChuckLogs", t)
            null
        }

        val sdkLogsFile: Uri? = try {
            buildPilgrimLogsFile(context, "Pilgrim SDK Logs - $fileSuffix.txt", logs)
        } catch (t: Throwable) {
            FsLog.e("Could not generate SDK Logs", t)
            null
        }

        val databaseFile: Uri? = try {
            buildPilgrimDatabaseFile(context)
        } catch (t: Throwable) {
            FsLog.e("Couldnt get database file", t)
            null
        }

        // Failed builders contributed null above, so the list keeps this order minus any missing
        // files.
        return listOfNotNull(debugInfo, chuckLogsFile, sdkLogsFile, databaseFile)
    }
}
