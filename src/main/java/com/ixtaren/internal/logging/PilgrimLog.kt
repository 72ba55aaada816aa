/*
 * Routes SDK log notes to Android's logcat under one tag and, when debug logging is enabled, to a
 * debug-log database table. It also builds log entries annotated with the device's
 * location-provider and Wi-Fi state. Internal and public notes take the same path through
 * logMessage, which filters by the configured log level before writing anywhere. Callers fill in
 * entries made by createLogEntry and later store them through addLogItem, which drops a null item.
 */
package com.ixtaren.internal.logging

import android.content.Context
import android.util.Log
import com.ixtaren.internal.data.db.tables.DebugLogTable
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.util.StringUtils
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimLogEntry

internal class PilgrimLog(
    private val services: PilgrimServiceContainer.HasSdkConfiguration,
    private val device: PilgrimServiceContainer.HasDeviceServices
) :
        PilgrimLogger {

    override fun addInternalLogNote(level: LogLevel, msg: String?) {
        logMessage(level, msg, null)
    }

    override fun addInternalLogNote(level: LogLevel, msg: String?, throwable: Throwable?) {
        logMessage(level, msg, throwable)
    }

    override fun addLogItem(logItem: PilgrimLogEntry?) {
        logItem?.run {
            services.databaseProvider().getTable(DebugLogTable::class.java)
                    .insertLogItem(this)
        }
    }

    override fun addPublicLogNote(level: LogLevel, msg: String?) {
        logMessage(level, msg, null)
    }

    override fun addPublicLogNote(level: LogLevel, msg: String?, throwable: Throwable?) {
        logMessage(level, msg, throwable)
    }

    /**
     * A null context skips the device checks, so the entry comes back with no notes. At most one
     * note is added, and all providers being off takes priority. For example, with the network
     * provider off and Wi-Fi on, the note is "NETWORK LOCATION PROVIDER IS OFF!".
     */
    override fun createLogEntry(context: Context?): PilgrimLogEntry {
        val logItem = PilgrimLogItem(services.settings())
        context ?: return logItem

        if (device.locationManager().areAllProvidersDisabled(context)) {
            logItem.addNote("ALL LOCATION SERVICES ARE OFF!")
        } else {
            val networkProviderDisabled =
                device.locationManager().isNetworkProviderDisabled(context)
            val isWifiOn = device.wifiManager().isWifiOn(context)

            if (networkProviderDisabled && !isWifiOn) {
                logItem.addNote("NETWORK LOCATION PROVIDER IS OFF, WIFI IS OFF!")
            } else if (networkProviderDisabled) {
                logItem.addNote("NETWORK LOCATION PROVIDER IS OFF!")
            } else if (!isWifiOn) {
                logItem.addNote("WIFI IS OFF!")
            }
        }

        return logItem
    }

    private fun logMessage(level: LogLevel, message: String?, throwable: Throwable?) {
        var logMessage = message
        var logConsole = false
        // A message passes when the configured level's ordinal is not greater than its own, so a
        // configured level lets through itself and every level declared after it in LogLevel.
        if (services.sdkOptions().logLevel.ordinal <= level.ordinal) {
            when (level) {
                LogLevel.DEBUG -> {
                    logConsole = true
                    Log.d(TAG, logMessage)
                }
                LogLevel.ERROR -> {
                    logConsole = true
                    throwable?.let { Log.e(TAG, logMessage, it) } ?: Log.e(TAG, logMessage)
                }
                LogLevel.INFO -> {
                    logConsole = true
                    Log.i(TAG, logMessage)
                }
                LogLevel.ALL -> {
                    logConsole = true
                    Log.v(TAG, logMessage)
                }
                LogLevel.WARN -> {
                    logConsole = true
                    Log.w(TAG, logMessage)
                }
            }
        }

        // The stack trace is appended only after logcat output, so only the database copy carries
        // it in the text. Of the console branches, only ERROR hands the throwable to logcat.
        if (throwable != null) {
            logMessage += " \n Exception: " + StringUtils.stackTraceToString(throwable)
        } else if (logMessage == null) {
            logMessage = ""
        }

        // logConsole is set only when the level check passed, so the database write follows the
        // same threshold as logcat, plus the debug-logging switch.
        if (logConsole) {
            if (services.sdkOptions().isDebugLoggingEnabled) {
                services.databaseProvider().getTable(DebugLogTable::class.java)
                        .insertNote(level, logMessage)
            }
        }
    }

    companion object {
        private const val TAG = "PilgrimSdk"
    }

}
