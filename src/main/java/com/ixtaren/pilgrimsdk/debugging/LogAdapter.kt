/*
 * Shows debug log items in a RecyclerView and filters them by note text, minimum level and event
 * category. Setting logs, filterTypes or the level re-runs the Filter with the last stored
 * constraint. performFiltering saves that constraint and builds the matching list from logs.
 * publishResults then swaps the list into filteredLogs and redraws. filterConstraint and
 * filteredLogs are therefore shared between the setters, the filter and binding.
 */
package com.ixtaren.pilgrimsdk.debugging

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixtaren.pilgrim.DebugLogItem
import com.ixtaren.pilgrim.LogLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

class LogAdapter : RecyclerView.Adapter<LogAdapter.ViewHolder>(), Filterable {

    var logs: List<DebugLogItem>? = ArrayList()
        set(value) {
            // A null assignment stores an empty list. filteredLogs briefly shows the unfiltered
            // list until the asynchronous filter publishes its result.
            field = value ?: listOf()
            filteredLogs = value ?: listOf()
            filter.filter(filterConstraint)
        }

    /**
     * Minimum level, compared by enum ordinal in passesLogLevel.
     */
    private var logLevel: LogLevel = LogLevel.ALL

    private var filteredLogs: List<DebugLogItem> = ArrayList()

    /**
     * Uses the default locale and a 12-hour clock with an AM/PM marker, so a time prints like
     * "1:05:09PM".
     */
    private val dateFormat = SimpleDateFormat("h:mm:ssaa MMM d, yy")

    /**
     * Last query text, written by performFiltering and reused whenever a setter re-runs the
     * filter.
     */
    private var filterConstraint: CharSequence = ""

    /**
     * All four categories are enabled by default, so no item is hidden by category. Only assigning
     * a new set re-runs the filter; adding to or removing from the current set does not.
     */
    var filterTypes: MutableSet<String> = HashSet(listOf(FILTER_TYPE_TRIGGER, FILTER_TYPE_MOVING, FILTER_TYPE_STOP, FILTER_TYPE_OTHER))
        set(value) {
            field = value
            filter.filter(filterConstraint)
        }

    companion object {
        const val FILTER_TYPE_TRIGGER = "trigger"
        const val FILTER_TYPE_MOVING = "moving"
        const val FILTER_TYPE_STOP = "stop"
        /**
         * Matches items that are neither triggers nor in the MOVING or STOPPED motion state.
         */
        const val FILTER_TYPE_OTHER = "everything else"
    }

    fun setLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
        filter.filter(filterConstraint)
    }

    override fun getItemCount(): Int {
        return filteredLogs.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_radar_log, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filteredLogs[position]

        // The colour resource is resolved against the row's own context.
        holder.header.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, getBackgroundColorForItem(item)))

        holder.date.text = dateFormat.format(Date(item.timestamp))
        holder.notes.text = item.notes

        // Rows with no motion show an empty line instead of the formatted string.
        holder.motion.text = if (item.motion.isNullOrEmpty()) {
            ""
        } else {
            holder.itemView.context.getString(R.string.motion, item.motion)
        }

        // Only stop or exit triggers get a visible trigger line.
        if (isTrigger(item)) {
            holder.trigger.visibility = View.VISIBLE
            holder.trigger.text = holder.itemView.context.getString(R.string.trigger, item.trigger)
        } else {
            holder.trigger.visibility = View.GONE
        }

        holder.location.text = item.location
        // The container stays visible when there is a trigger or a non-empty location.
        holder.triggerLocation.visibility = if (isTrigger(item) || !item.location.isNullOrEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        holder.level.text = item.level.toString()
    }

    @ColorRes
    private fun getBackgroundColorForItem(item: DebugLogItem): Int = when {
        LogLevel.ERROR == item.level -> R.color.bg_light_red
        "STOPPED" == item.motion -> if (isTrigger(item)) R.color.bg_orange else R.color.bg_light_orange
        "MOVING" == item.motion -> if (isTrigger(item)) R.color.bg_green else R.color.bg_light_green
        else -> R.color.bg_light_grey
    }

    /**
     * Case-sensitive: only the exact strings "stop" and "exit" count.
     */
    private fun isTrigger(item: DebugLogItem): Boolean {
        return "stop" == item.trigger || "exit" == item.trigger
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val header: View = itemView.findViewById(R.id.header)

        val date: TextView = itemView.findViewById(R.id.date)
        val notes: TextView = itemView.findViewById(R.id.notes)
        val level: TextView = itemView.findViewById(R.id.level)

        val motion: TextView = itemView.findViewById(R.id.motion)
        val trigger: TextView = itemView.findViewById(R.id.trigger)
        val location: TextView = itemView.findViewById(R.id.location)
        val triggerLocation = itemView.findViewById<View>(R.id.triggerLocation)
    }

    override fun getFilter(): Filter {
        return adapterFilter
    }

    private val adapterFilter = object : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Runs on the Filter's worker thread. A null constraint becomes empty so that later
            // setters can reuse it.
            filterConstraint = constraint ?: ""

            val filteredResults = getFilteredResults(filterConstraint)

            val results = FilterResults()
            results.values = filteredResults

            return results
        }

        // Runs on the UI thread, so the list swap and the redraw happen together.
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            filteredLogs = results.values as List<DebugLogItem>
            notifyDataSetChanged()
        }

        private fun getFilteredResults(constraint: CharSequence): List<DebugLogItem> {
            val query = constraint.toString()

            // Quoting makes the query literal, so "a.b" matches only that text,
            // case-insensitively, anywhere in the notes.
            val queryPattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE)

            return logs?.filter {
                // Items with empty notes pass the text test even when there is a non-empty query.
                val textPassed = TextUtils.isEmpty(it.notes) || queryPattern.matcher(it.notes).find()

                val logLevelIsOk = passesLogLevel(it)

                // An item passes if any enabled category matches. For example, a MOVING item with
                // an exit trigger still shows when only FILTER_TYPE_MOVING is enabled.
                val filterPassed = (passesTriggerFilter(it) ||
                        passesMovingFilter(it) ||
                        passesStoppedFilter(it) ||
                        passesOtherFilter(it))

                textPassed && logLevelIsOk && filterPassed
            } ?: emptyList()
        }

        private fun passesTriggerFilter(it: DebugLogItem): Boolean {
            return filterTypes.contains(FILTER_TYPE_TRIGGER) && isTrigger(it)
        }

        private fun passesMovingFilter(it: DebugLogItem): Boolean {
            return filterTypes.contains(FILTER_TYPE_MOVING) && "MOVING" == it.motion
        }

        private fun passesStoppedFilter(it: DebugLogItem): Boolean {
            return filterTypes.contains(FILTER_TYPE_STOP) && "STOPPED" == it.motion
        }

        private fun passesOtherFilter(it: DebugLogItem): Boolean {
            return filterTypes.contains(FILTER_TYPE_OTHER) && !isTrigger(it) && "MOVING" != it.motion && "STOPPED" != it.motion
        }

        private fun passesLogLevel(it: DebugLogItem): Boolean {
            return it.level.ordinal >= logLevel.ordinal
        }

    }

}
