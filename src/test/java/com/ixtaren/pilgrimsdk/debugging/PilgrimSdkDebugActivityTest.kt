/*
 * Drives the debug screen through Robolectric against the configured SDK and local server. open
 * builds the activity with async tasks run inline. until polls a condition while advancing the
 * main looper and real time, because log loading, uploads and visits finish on other threads. The
 * tests check log list colours, filtering, search, tail mode and clearing, shared log attachments,
 * and the test-notification dialog's input checks. Other menu actions are also covered.
 */
package com.ixtaren.pilgrimsdk.debugging

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixtaren.SdkTest
import com.ixtaren.pilgrim.DebugLogItem
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import server.PilgrimApiStub.decode
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PilgrimSdkDebugActivityTest : SdkTest() {
    /**
     * Set by open; every helper that reads views needs open to have run first.
     */
    lateinit var a: PilgrimSdkDebugActivity
    val log get() = services.logger()
    val rv get() = a.findViewById<RecyclerView>(R.id.rvLogs)

    fun open() {
        // Runs each AsyncTask synchronously on the calling thread, so loading the logs finishes
        // during setup.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        a = Robolectric.buildActivity(PilgrimSdkDebugActivity::class.java).setup().get()
    }

    /**
     * Tries up to 500 times, each time idling the main looper 20 ms and sleeping 20 ms so
     * background threads progress, and fails after about 10 s.
     */
    fun until(ok: () -> Boolean) {
        repeat(500) {
            if (ok()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        fail()
    }

    /**
     * Checks the adapter count and the laid-out children, so rows are bound before views are read.
     */
    fun shows(n: Int) = until { rv.adapter!!.itemCount == n && rv.childCount == n }
    fun menu(id: Int) = a.onOptionsItemSelected(RoboMenuItem(id))
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idles the main looper after the click so the positive-button work and the dismissal run
     * before returning.
     */
    fun confirm() = dialog().getButton(BUTTON_POSITIVE).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Builds an entry with a motion state, an optional trigger and a note, and stores it.
     */
    fun entry(motion: String, trigger: String?, note: String) =
            log.addLogItem(log.createLogEntry(null).apply { setMotionStatus(trigger, 0.0, motion, null); addNote(note) })

    @Test
    fun listsStoredLogsWithColoursAndFiltersTailsAndClears() {
        // Cleared first so the list holds exactly the three entries added next.
        PilgrimSdk.clearDebugLogs()
        log.addPublicLogNote(LogLevel.ERROR, "boom")
        entry("STOPPED", "stop", "arrived at cafe")
        entry("MOVING", null, "walking to cafe")
        open()
        shows(3)
        // Expects the three rows' header colours, in row order 0 to 2, to be light red, orange and
        // light green.
        assertEquals(listOf(R.color.bg_light_red, R.color.bg_orange, R.color.bg_light_green).map { ContextCompat.getColor(a, it) },
                (0..2).map { (rv.getChildAt(it).findViewById<View>(R.id.header).background as ColorDrawable).color })

        val spinner = a.findViewById<Spinner>(R.id.filterSpinner)
        // Spinner positions follow LogLevel ordinals, so selecting by ordinal picks that level.
        spinner.setSelection(LogLevel.ERROR.ordinal, false)
        shows(1)
        spinner.setSelection(LogLevel.ALL.ordinal, false)
        shows(3)
        val m = MenuBuilder(a).also { a.onCreateOptionsMenu(it) }
        (m.findItem(R.id.action_search).actionView as SearchView).setQuery("CAFE", false)
        shows(2)
        a.findViewById<View>(R.id.filterButton).performClick()
        val types = dialog().listView
        // Waits until item 1 shows as checked before clicking it, so the click unchecks it and
        // leaves one row.
        until { types.isItemChecked(1) }
        types.performItemClick(null, 1, 0)
        shows(1)
        assertEquals("arrived at cafe", rv.getChildAt(0).findViewById<TextView>(R.id.notes).text.toString())

        log.addPublicLogNote(LogLevel.WARN, "cafe closed")
        val tail = RoboMenuItem(R.id.action_tail)
        // Tail is toggled on and the new note appears, then toggled off again, restoring the
        // "Tail" title.
        a.onOptionsItemSelected(tail)
        shows(2)
        a.onOptionsItemSelected(tail)
        assertEquals("Tail", tail.title)
        // Clearing empties both the list and the SDK's debug logs.
        menu(R.id.action_clear_logs)
        shows(0)
        assertTrue(PilgrimSdk.debugLogs.isEmpty())
    }

    @Test
    fun emailLogsSharesTheAttachmentsThroughTheFileProvider() {
        // Creates a database file with a transactions table of 22 columns holding one row with
        // values 1 to 22; the network log attachment is expected to read url from c6 and
        // responseCode from c15.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("chucker.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY, ${(1..22).joinToString { "c$it" }})")
            it.execSQL("INSERT INTO transactions VALUES (1, ${(1..22).joinToString()})")
        }
        log.addPublicLogNote(LogLevel.WARN, "low battery")
        open()
        menu(R.id.action_email)
        until { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser must grant read access to the shared content URIs.
        assertNotEquals(0, chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Pilgrim SDK Logs (Android) - 20"))
        val texts = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map {
            assertEquals("com.dalrilia.android.pilgrimsdk.debugging.log.email.provider", it.authority)
            app.contentResolver.openInputStream(it)!!.reader().readText()
        }
        // Four attachments are expected: debug info, the network log as JSON, the SDK logs, and a
        // raw SQLite database file.
        assertEquals(4, texts.size)
        assertEquals(PilgrimSdk.debugInfo, texts[0])
        assertTrue(texts[1], texts[1].contains("\"url\":\"6\"") && texts[1].contains("\"responseCode\":15"))
        assertTrue(texts[2].contains("low battery"))
        assertTrue(texts[3].startsWith("SQLite format 3"))
        // An entry at hour 13 must show " 13:", so log times are written on a 24-hour clock.
        val afternoon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 13) }.timeInMillis
        val logs = LogFileHelper.buildPilgrimLogsFile(app, "afternoon.txt", listOf(DebugLogItem(afternoon, LogLevel.INFO, "n", null, null, null)))!!
        assertTrue(app.contentResolver.openInputStream(logs)!!.reader().readText().contains(" 13:"))
    }

    @Test
    fun testNotificationRejectsTextWithoutCommaOrNumberThenSendsArrivalAndDeparture() {
        open()
        // Opens the dialog, types into the EditText inside its custom frame, and confirms.
        fun send(text: String) {
            menu(R.id.action_send_notif)
            (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(text)
            confirm()
        }
        // Input without a comma, or with nothing after the comma, is rejected with a toast and
        // causes no search, checked after a 200 ms wait.
        send("38.7107 -9.1421")
        assertEquals(a.getString(R.string.pilgrim_enter_location_error), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        send("38.7107,")
        assertEquals(a.getString(R.string.pilgrim_enter_location_error), ShadowToast.getTextOfLatestToast())
        Thread.sleep(200)
        assertTrue(server.received("pilgrim/search").isEmpty())

        // Surrounding spaces are accepted; this gives an arrival at Corner Cafe, and confirming
        // the dialog again gives the departure.
        send(" 38.7107,-9.1421 ")
        until { visits.size == 1 }
        assertEquals("Corner Cafe", visits[0].visit.venue!!.name)
        assertTrue(visits[0].visit.isArrival)
        menu(R.id.action_send_notif)
        confirm()
        until { visits.size == 2 }
        assertEquals("Corner Cafe", visits[1].visit.venue!!.name)
        assertTrue(!visits[1].visit.isArrival)
    }

    @Test
    fun menuShowsDebugInfoRestartsChecksInReportsAnExceptionAndOpensNetworkLogs() {
        open()
        // The parameters dialog is expected to show exactly PilgrimSdk.debugInfo.
        menu(R.id.action_params)
        assertEquals(PilgrimSdk.debugInfo, dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        menu(R.id.action_restart_pilgrim)
        assertTrue(services.sdkPreferences().isEnabled)
        menu(R.id.action_send_third_party_checkin)
        // The third-party check-in is sent to checkins/add and logged with the same venue id.
        until { PilgrimSdk.debugLogs.any { it.notes == "Checked in at 4ef0e7cf7beb5932d5bdeb4e" } }
        assertEquals("4ef0e7cf7beb5932d5bdeb4e", server.received("checkins/add")[0]["venueId"])
        menu(R.id.action_report_exception)
        // Reporting a test exception is expected to reach pilgrim/events with its fixed message.
        until { server.received("pilgrim/events").any { decode(it["events"]).contains("Test exception reported from the debug screen") } }
        menu(R.id.action_network_logs)
        assertEquals("com.chuckerteam.chucker.internal.ui.MainActivity", shadowOf(a).nextStartedActivity.component!!.className)
    }
}
