/*
 * Stores Pilgrim events in a database table and sends the stored batch to the server as gzipped,
 * Base64-encoded JSON. A fatal event triggers an immediate blocking submission, but only while the
 * day's fatal counter is below 3. The daily job submits instead of a fatal event and clears
 * expired rows first. Submissions are serialized on one companion lock, and events leave the table
 * only after a successful request.
 */
package com.ixtaren.pilgrim

import android.content.Context
import com.ixtaren.api.PilgrimException
import com.ixtaren.api.types.events.PilgrimEvent
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.api.types.PilgrimStackTraceElement
import com.ixtaren.internal.data.db.tables.PilgrimEventsTable
import com.ixtaren.internal.network.request.Requests
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.util.AndroidUtil
import com.ixtaren.internal.util.Base64Utils
import com.ixtaren.internal.util.FsLog
import com.ixtaren.internal.util.StringUtils
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.HashSet
import java.util.Properties

class PilgrimEventManager(
    private val context: Context, internal val logger: PilgrimServiceContainer.HasPilgrimLogger,
    private val apiAndSdkConfiguration: PilgrimServiceContainer.HasApiAndSdkConfiguration, private val requests: Requests
) {

    companion object {
        /**
         * The lock lives in the companion, so every instance in the process shares it.
         */
        private val lock = Object()

        /**
         * Walks the cause chain from the given exception. The set stops at a repeated throwable,
         * so a chain where A is caused by B and B by A yields [A, B]. A null input gives an empty
         * list.
         */
        fun extractExceptions(ex: Exception?): List<PilgrimException> {
            val pilgrimExceptions = ArrayList<PilgrimException>()
            val processedExceptions = HashSet<Throwable?>()
            var exceptionToProcess: Throwable? = ex
            while (exceptionToProcess != null && processedExceptions.add(exceptionToProcess)) {

                pilgrimExceptions.add(
                    PilgrimException(exceptionToProcess,
                    exceptionToProcess.stackTrace.map { PilgrimStackTraceElement(it) }
                ))
                exceptionToProcess = exceptionToProcess.cause
            }
            return pilgrimExceptions
        }

        /**
         * Only a non-null value is cached, so a missing asset or key is looked up again on every
         * call.
         */
        private var cachedProguardDebugUuid: String? = null

        fun getProguardDebugUuid(context: Context): String? {
            return if (cachedProguardDebugUuid != null) {
                cachedProguardDebugUuid
            } else try {
                context.assets.open("pilgrim-debugging.properties").use {
                    val properties = Properties()
                    properties.load(it)
                    cachedProguardDebugUuid = properties.getProperty("com.ixtaren.pilgrimsdk.debugging")
                    cachedProguardDebugUuid
                }
            } catch (e: Exception) {
                FsLog.d("PilgrimEventManager", "Error getting proguard uuid", e)
                null
            }
        }

        /**
         * Returns null when gzip produces no bytes, and that null is then passed on to
         * submitEventReport.
         */
        fun gzipAndBase64PilgrimEvents(pilgrimEventList: List<PilgrimEvent?>): String? {
            val asJson = Fson.toJson(pilgrimEventList, object : TypeToken<List<PilgrimEvent?>?>() {})
            val gzipBytes = StringUtils.gzip(asJson)
            if (gzipBytes != null) {
                val eventsAsBytes = Base64Utils.encode(gzipBytes)
                return String(eventsAsBytes)
            } else {
                return null
            }
        }
    }

    /**
     * Rows are deleted by timestamp alone. The timestamps are deduplicated first, so events
     * sharing one timestamp produce a single key.
     */
    private fun deleteEventsByTimestamp(pilgrimEventList: List<PilgrimEvent>) {
        val table = apiAndSdkConfiguration.databaseProvider().getTable(PilgrimEventsTable::class.java)
        table.deletePilgrimEvents(pilgrimEventList.map { it.getTimestamp() }.toSet().toList())
    }

    private fun loadPilgrimEvents(): List<PilgrimEvent> {
        val table = apiAndSdkConfiguration.databaseProvider().getTable(PilgrimEventsTable::class.java)
        return table.getPilgrimEvents()
    }

    fun addToTable(pilgrimEvent: PilgrimEvent) {
        val table = apiAndSdkConfiguration.databaseProvider().getTable(PilgrimEventsTable::class.java)
        table.insert(pilgrimEvent)
        // Trimming follows every insert, so the table is kept bounded as events arrive.
        table.trimForLatest()
    }

    fun clearExpiredEvents() {
        val table = apiAndSdkConfiguration.databaseProvider().getTable(PilgrimEventsTable::class.java)
        table.deleteExpiredEvents()
    }

    /**
     * On the non-daily path, today's fatal counter is incremented before loading. It therefore
     * counts attempts, including empty or failed ones. If the request fails, the events stay in
     * the table for a later run.
     */
    fun createReportAndSubmit(isDailyJob: Boolean) {
        synchronized(lock) {
            if (isDailyJob) {
                clearExpiredEvents()
            } else {
                apiAndSdkConfiguration.sdkPreferences().incrementTotalFatalEventsForDay(Date())
            }
            val pilgrimEvents = loadPilgrimEvents()
            if (pilgrimEvents.isEmpty()) {
                return
            }
            val requestExecutor = apiAndSdkConfiguration.requestExecutor()
            // submitBlocking holds the caller's thread, and the shared lock, until the request
            // completes.
            val requestResult = requestExecutor.submitBlocking(requests.submitEventReport(gzipAndBase64PilgrimEvents(pilgrimEvents),
                getProguardDebugUuid(context)))
            if (requestResult.isSuccessful) {
                logger.logger().addInternalLogNote(LogLevel.INFO, "Pilgrim fatal event successfully submitted")
                deleteEventsByTimestamp(pilgrimEvents)
            } else {
                logger.logger().addInternalLogNote(LogLevel.INFO, "Pilgrim fatal event submission failed ${requestResult.getFoursquareError()}")
            }
        }
    }

    /**
     * When called on the main thread, the work moves to a new thread, because reportInner may run
     * a blocking network submission.
     */
    fun report(pilgrimEvent: PilgrimEvent) {
        if (AndroidUtil.onMainThread()) {
            logger.logger().addPublicLogNote(LogLevel.DEBUG,
                "Reporting pilgrim event using async task since was called from main thread")
            Thread { reportInner(pilgrimEvent) }.start()
        } else {
            reportInner(pilgrimEvent)
        }
    }

    /**
     * Non-fatal events are only stored and go out with the next submission.
     */
    fun reportInner(pilgrimEvent: PilgrimEvent) {
        addToTable(pilgrimEvent)
        // flush events to server after report
        if (pilgrimEvent.isFatal && isBelowFatalEventLimit()) {
            createReportAndSubmit(false)
        }
    }

    private fun isBelowFatalEventLimit(): Boolean {
        // The check runs before createReportAndSubmit increments the counter. The third fatal
        // event of the day sees 2 and submits, which raises the counter to 3. Later fatal events
        // are only stored.
        return !(apiAndSdkConfiguration.sdkPreferences().getTotalFatalEventsForDay(Date()) >= 3)
    }

}
