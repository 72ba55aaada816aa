/*
 * Checks the error reporter end to end. Reported exceptions are stored in PilgrimEventsTable,
 * posted to pilgrim/events, and removed from the table once a post succeeds. stored reads the
 * messages still in the table, and sent decodes each received request's events field back into
 * PilgrimEvent lists. report runs the reporter on a background thread and joins it, so assertions
 * see the finished state.
 */
package com.ixtaren.internal.pilgrim

import com.evernote.android.job.JobManager
import com.google.gson.reflect.TypeToken
import com.ixtaren.SdkTest
import com.ixtaren.api.types.events.EventLevel
import com.ixtaren.api.types.events.PilgrimEvent
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.data.db.tables.PilgrimEventsTable
import com.ixtaren.internal.exceptions.ForcedFailException
import com.ixtaren.internal.jobs.PilgrimEventsDailyJob
import com.ixtaren.pilgrim.PilgrimSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.PilgrimApiStub
import java.io.IOException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ErrorReportingTest : SdkTest() {
    val table get() = services.databaseProvider().getTable(PilgrimEventsTable::class.java)

    fun stored() = table.getPilgrimEvents().map { it.message }

    /**
     * Each element is the batch carried by one request, so the result is a list of lists.
     */
    fun sent() = server.received("pilgrim/events").map {
        Fson.fromJson(PilgrimApiStub.decode(it["events"]), object : TypeToken<List<PilgrimEvent>>() {})!!
    }

    /** Off the main thread the report runs to its end before this returns. */
    fun report(e: Exception) = thread { services.errorReporter().reportException(e) }.join()

    @Test
    fun storesAnErrorWithItsCausesAndSubmitsItAtOnce() {
        // Called on the test thread, this returns before the upload ends, so the loop below polls
        // for up to 10 s until a post has arrived and the table is empty.
        services.errorReporter().reportException(IllegalStateException("outer", IOException("inner")))
        val end = System.currentTimeMillis() + 10_000
        while (sent().isEmpty() || stored().isNotEmpty()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // Exactly one request carrying exactly one event, whose cause chain is kept in order from
        // outer to inner.
        val event = sent().single().single()
        assertEquals(EventLevel.ERROR, event.level)
        assertEquals("outer", event.message)
        assertEquals(listOf("java.lang.IllegalStateException" to "outer", "java.io.IOException" to "inner"),
                event.pilgrimExceptions.map { it.name to it.message })
    }

    @Test
    fun failureKeepsEventsDayLimitSkippedExceptionsAndCycles() {
        // Expected trace: the first post fails with 500, so "1" stays stored. The next report
        // resends "1" with "2" and empties the table. "3" goes out alone, and "4" stays unsent
        // because the test expects no fourth post that day.
        server.failNext("pilgrim/events", 500)
        report(Exception("1"))
        assertEquals(listOf("1"), stored())
        report(Exception("2"))
        assertEquals(none, stored())
        report(Exception("3"))
        report(Exception("4"))
        assertEquals(listOf("4"), stored())
        assertEquals(listOf(listOf("1"), listOf("1", "2"), listOf("3")), sent().map { l -> l.map { it.message } })
        // Neither exception type adds a row; the table still holds only "4".
        report(ForcedFailException("f"))
        report(IllegalAccessException("i"))
        assertEquals(listOf("4"), stored())
        val a = Exception("a")
        val b = Exception("b", a)
        // a and b are each other's cause; the stored chain is expected to stop after one pass,
        // giving b then a.
        a.initCause(b)
        report(b)
        assertEquals(listOf("b", "a"), table.getPilgrimEvents().last().pilgrimExceptions.map { it.message })
        // A StackOverflowError cause is still recorded by its message.
        report(Exception("e", StackOverflowError("deep")))
        assertEquals(listOf("e", "deep"), table.getPilgrimEvents().last().pilgrimExceptions.map { it.message })
    }

    @Test
    fun dailyJobScheduledAtStartDropsExpiredEventsAndSubmitsTheRest() {
        PilgrimSdk.start(app)
        // single() asserts that start scheduled exactly one request under the daily tag.
        JobManager.instance().getAllJobRequestsForTag(PilgrimEventsDailyJob.TAG).single()
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Rows are 8 and 6 days old; submitReport is expected to drop the 8-day-old one as
        // expired, post the other, and leave the table empty.
        listOf(8, 6).forEach { table.insert(PilgrimEvent.Builder().timestamp(now - it * day).level(EventLevel.WARNING).message("$it").build()) }
        PilgrimEventsDailyJob().submitReport(app)
        assertEquals(listOf("6"), sent().single().map { it.message })
        assertEquals(none, stored())
    }

    /**
     * Declared last but still initialised in the constructor, before any test method runs.
     */
    val none = emptyList<String>()
}
