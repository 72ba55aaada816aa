/*
 * Shows the SDK's debug log list and offers menu actions that exercise the SDK. LogFetchTask reads
 * the logs off the main thread and hands them to the one LogAdapter. The search box, the level
 * spinner and the type filter dialog all narrow that adapter. Tailing works by re-queuing fetches
 * on tailHandler, and onStop removes any pending run. Email export builds files from a log
 * snapshot in the background, then opens a share chooser, and the test-notification flow keeps the
 * last entered coordinates in shared preferences.
 */
package com.ixtaren.pilgrimsdk.debugging

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chuckerteam.chucker.api.Chucker
import com.ixtaren.internal.pilgrim.CompletePilgrimServices
import com.ixtaren.internal.util.DateTimeUtils
import com.ixtaren.pilgrim.DebugLogItem
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimNotificationTester
import com.ixtaren.pilgrim.PilgrimSdk
import java.lang.ref.WeakReference

class PilgrimSdkDebugActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. The listeners and tasks all read it, so none of them may run before
     * onCreate.
     */
    private lateinit var adapter : LogAdapter
    /**
     * Toggled only by the tail menu item. LogFetchTask.onPostExecute reads it to decide whether to
     * schedule the next fetch.
     */
    private var tailing = false
    /**
     * Created while the activity is constructed on the main thread, so its runnables run on the
     * main looper.
     */
    private val tailHandler = Handler()

    private val onQueryTextListener = object : SearchView.OnQueryTextListener {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on each change.
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Re-filters the adapter on every keystroke.
            adapter.filter.filter(newText)
            return true
        }
    }

    /**
     * A single instance, so removeCallbacks in onStop can match the one that was posted.
     */
    private val tailRunnable = Runnable {
        fetchLogs()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pilgrim_sdk_debug)

        findViewById<RecyclerView>(R.id.rvLogs).run {
            layoutManager = LinearLayoutManager(this@PilgrimSdkDebugActivity)
            // The same adapter is stored in the activity field, so the spinner, search and filter
            // dialog change the list that is shown.
            adapter = LogAdapter().also { this@PilgrimSdkDebugActivity.adapter = it }
        }

        findViewById<ImageButton>(R.id.filterButton).run {
            setOnClickListener {
                showFilterDialog()
            }
        }

        findViewById<Spinner>(R.id.filterSpinner).run {
            // Offers every LogLevel value in declaration order.
            adapter = ArrayAdapter(this@PilgrimSdkDebugActivity, android.R.layout.simple_spinner_item, LogLevel.values()).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                    // Passes the chosen level to the adapter. The spinner also reports its initial
                    // selection after layout, so the first level is applied at start.
                    this@PilgrimSdkDebugActivity.adapter.setLevel(parent.adapter.getItem(pos) as LogLevel)
                }

                override fun onNothingSelected(parent: AdapterView<*>) { }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes each time the screen returns. tailing is not reset in onStop, so if it is
        // still on, this fetch restarts the tail loop.
        fetchLogs()
    }

    override fun onStop() {
        super.onStop()
        // Removes only a pending delayed run. A fetch already in progress still finishes and posts
        // again if tailing is on.
        this.tailHandler.removeCallbacks(tailRunnable)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_pilgrim_debug, menu)
        // These four items are forced visible whatever the menu resource sets.
        menu.findItem(R.id.action_send_third_party_checkin).isVisible = true
        menu.findItem(R.id.action_report_exception).isVisible = true
        menu.findItem(R.id.action_restart_pilgrim).isVisible = true
        menu.findItem(R.id.action_network_logs).isVisible = true
        val searchItem = menu.findItem(R.id.action_search)
        (searchItem.actionView as SearchView).setOnQueryTextListener(onQueryTextListener)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId.run {
            when {
                this == R.id.action_network_logs -> {
                    val intent = Chucker.getLaunchIntent(this@PilgrimSdkDebugActivity, 1)
                    startActivity(intent)
                }
                this == R.id.action_email -> sendRadarLogEmail()
                this == R.id.action_params -> {
                    AlertDialog.Builder(this@PilgrimSdkDebugActivity)
                            .setTitle(R.string.pilgrim_debug_info_title)
                            .setMessage(PilgrimSdk.debugInfo)
                            .show()
                }
                this == R.id.action_send_notif -> sendNotification()
                // Checks in with a fixed venue id.
                this == R.id.action_send_third_party_checkin -> PilgrimSdk.checkInWithVenueId("4ef0e7cf7beb5932d5bdeb4e")
                this == R.id.action_report_exception -> CompletePilgrimServices.get().errorReporter()
                        .reportException(Exception("Test exception reported from the debug screen"))
                this == R.id.action_restart_pilgrim -> {
                    // Stop followed by start restarts the SDK on this context.
                    PilgrimSdk.stop(this@PilgrimSdkDebugActivity)
                    PilgrimSdk.start(this@PilgrimSdkDebugActivity)
                }
                this == R.id.action_tail -> {
                    // Turning tailing on posts a fetch at once. Turning it off only flips the
                    // flag: a run already scheduled still fetches once, then its onPostExecute
                    // sees false and stops the loop.
                    tailing = !tailing
                    if (tailing) {
                        tailHandler.post(tailRunnable)
                        item.setTitle(R.string.pilgrim_action_stop_tail)
                    } else {
                        item.setTitle(R.string.pilgrim_action_tail)
                    }
                }
                this == R.id.action_clear_logs -> {
                    PilgrimSdk.clearDebugLogs()
                    // Reloads so the list shows the cleared state.
                    fetchLogs()
                }
                else -> return super.onOptionsItemSelected(item)
            }
            // Every matched item reports handled. Unmatched ones returned from super above.
            return true
        }
    }

    private fun fetchLogs() {
        // A new task is needed on each call, because an AsyncTask instance can execute only once.
        LogFetchTask(this).execute()
    }

    class LogFetchTask(activity: PilgrimSdkDebugActivity) : AsyncTask<Void, Void, List<DebugLogItem>>() {
        /**
         * Held weakly so a pending task does not keep a finished activity alive. onPostExecute
         * returns quietly if it is gone.
         */
        private val activityRef = WeakReference<PilgrimSdkDebugActivity>(activity)

        override fun doInBackground(vararg voids: Void): List<DebugLogItem> {
            // Runs on the background thread.
            return PilgrimSdk.debugLogs
        }

        override fun onPostExecute(debugLogItems: List<DebugLogItem>) {
            super.onPostExecute(debugLogItems)
            val activity = activityRef.get() ?: return
            // Replaces the adapter's whole list. The active level, text and type filters stay with
            // the adapter.
            activity.adapter.logs = debugLogItems
            if (activity.tailing) {
                activity.tailHandler.postDelayed(activity.tailRunnable, TAIL_REFRESH_INTERVAL)
            }
        }
    }

    class EmailDataFetchTask(activity: PilgrimSdkDebugActivity, private val logs: List<DebugLogItem>) : AsyncTask<Void, Void, List<Uri>>() {
        private val activityRef = WeakReference<PilgrimSdkDebugActivity>(activity)
        /**
         * Taken when the task is created, not when it finishes, and used only in the mail subject.
         */
        private val dateString = DateTimeUtils.getNowStringInFormat("yyyyMMddHHmmss")

        override fun doInBackground(vararg voids: Void): List<Uri> {
            val activity = activityRef.get()
            // Gives an empty list when the activity is gone. onPostExecute would also return early
            // in that case.
            return activity?.run { LogFileHelper.buildLogs(applicationContext, logs) } ?: emptyList()
        }

        override fun onPostExecute(debugUriResults: List<Uri>) {
            super.onPostExecute(debugUriResults)

            val activity = activityRef.get() ?: return

            // Shows a toast when no file was produced.
            if (debugUriResults.isEmpty()) {
                Toast.makeText(activity, "Unable to generate all logs", Toast.LENGTH_SHORT).show()
            } else {
                presentEmailShareSheet(activity, debugUriResults)
            }
        }

        private fun presentEmailShareSheet(activity: PilgrimSdkDebugActivity, debugUriResults: List<Uri>) {
            val intentBuilder = ShareCompat.IntentBuilder.from(activity)
                    .setSubject("Pilgrim SDK Logs (Android) - $dateString")
                    .setType("text/plain")
            for (uri in debugUriResults) {
                intentBuilder.addStream(uri)
            }
            val intent = intentBuilder.createChooserIntent()
            // Lets the app chosen in the chooser read the attached stream URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }

    private fun sendRadarLogEmail() {
        // The log snapshot is read on the calling (main) thread, and only the file building runs
        // in the background.
        EmailDataFetchTask(this, PilgrimSdk.debugLogs).execute()
    }

    private fun sendNotification() {
        // The same preference file holds the last stop between runs of this dialog flow.
        val prefs = getSharedPreferences("PilgrimSdkPrefs", Activity.MODE_PRIVATE)
        val lastLocation = prefs.getString(PREF_LAST_STOP, "")
        // A saved "lat,lng" means a stop exists, so the first dialog offers a departure from it
        // instead of asking for a location.
        if ("" != lastLocation) {
            AlertDialog.Builder(this@PilgrimSdkDebugActivity).setTitle(R.string.pilgrim_create_departure_title)
                    .setMessage(R.string.pilgrim_create_departure_message)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        val latLng = TextUtils.split(lastLocation, ",")
                        // For saved text "40.7,-74.0" this sends 40.7 and -74.0 with true, then
                        // drops the saved stop.
                        PilgrimNotificationTester.sendTestVisitArrivalAtLocation(this@PilgrimSdkDebugActivity, latLng[0].toDouble(), latLng[1].toDouble(), true)
                        prefs.edit().remove(PREF_LAST_STOP).apply()
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                        prefs.edit().remove(PREF_LAST_STOP).apply()
                        // After the stop is removed, this call takes the else branch and asks for
                        // a new location.
                        sendNotification()
                    }.show()
        } else {
            val editText = EditText(this@PilgrimSdkDebugActivity).apply {
                setHint(R.string.pilgrim_enter_location_hint)
                // Converts 16dp to pixels, e.g. 32px at density 2.0.
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
                setPadding(padding, padding, padding, padding)
            }
            AlertDialog.Builder(this@PilgrimSdkDebugActivity).setTitle(R.string.pilgrim_enter_location_title)
                    .setMessage(R.string.pilgrim_enter_location_message)
                    .setView(editText)
                    .setPositiveButton(R.string.pilgrim_action_send) { _, _ ->
                        val trimmedText = editText.text.toString().trim { it <= ' ' }
                        // Needs a comma with a number on each side of it. Text after a second
                        // comma is ignored by the latLng[0]/latLng[1] reads.
                        val latLng = TextUtils.split(trimmedText, ",")
                        // The contains check comes first, so input like "40.7" is rejected before
                        // latLng[1] is read. "40.7,-74.0" passes.
                        if (!trimmedText.contains(",") || latLng[0].toDoubleOrNull() == null || latLng[1].toDoubleOrNull() == null) {
                            Toast.makeText(this@PilgrimSdkDebugActivity, R.string.pilgrim_enter_location_error, Toast.LENGTH_LONG).show()
                        } else {
                            PilgrimNotificationTester.sendTestVisitArrivalAtLocation(this@PilgrimSdkDebugActivity, latLng[0].toDouble(), latLng[1].toDouble(), false)
                            // Saves the text as typed, so the next send offers a departure from
                            // this stop.
                            prefs.edit().putString(PREF_LAST_STOP, trimmedText).apply()
                        }
                    }
                    .show()
        }
    }

    private fun showFilterDialog() {
        // The order fixes the dialog rows, and `which` indexes into this list.
        val filterOptions = listOf(LogAdapter.FILTER_TYPE_TRIGGER, LogAdapter.FILTER_TYPE_MOVING, LogAdapter.FILTER_TYPE_STOP, LogAdapter.FILTER_TYPE_OTHER)
        val activeFilters = adapter.filterTypes.let {
            // Each row starts checked if the adapter's current set contains its type.
            BooleanArray(filterOptions.size) { i -> it.contains(filterOptions[i]) }
        }

        AlertDialog.Builder(this)
            .setMultiChoiceItems(filterOptions.toTypedArray(), activeFilters) { _, which, isChecked ->
                val filterType = filterOptions[which]
                // Copies the set and assigns a new one on every tap, so filtering changes at once.
                // The positive button has no listener and only closes the dialog.
                adapter.filterTypes = adapter.filterTypes.toMutableSet().let {
                    if (!isChecked) it.remove(filterType)
                    else it.add(filterType)
                    it
                }
            }
            .setPositiveButton(R.string.pilgrim_action_filter, null)
            .show()
    }

    companion object {
        /**
         * 15 seconds in milliseconds between tail fetches.
         */
        private const val TAIL_REFRESH_INTERVAL = 15_000L
        /**
         * Key for the last entered "lat,lng" text, stored exactly as the user typed it.
         */
        private const val PREF_LAST_STOP = "pilgrim_debug_last_stop"
    }
}
