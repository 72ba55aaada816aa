/*
 * Holds one debug log record: a creation timestamp, an optional location fix, battery level,
 * motion-detection state and free-text notes. It renders them as a readable multi-line string.
 * Callers fill it through the setters before it is stored, and setMotionStatus also snapshots the
 * polling interval and stop-detection thresholds from the settings it was built with. Everything
 * except the notes is printed only after setLocationInfo has received a non-null location.
 */
package com.ixtaren.internal.logging

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.pilgrim.PilgrimSettings
import com.ixtaren.pilgrim.PilgrimLogEntry
import java.text.DateFormat
import java.text.DecimalFormat

internal class PilgrimLogItem(val settings: PilgrimSettings) : PilgrimLogEntry {
    /**
     * Captured once at construction, so it records when the entry was created, not when its data
     * was filled in.
     */
    val time: Long = System.currentTimeMillis()
    var lat: Double = 0.0
        private set
    var lng: Double = 0.0
        private set
    private var locationTime: Long = 0
    private var accuracy: Double = 0.0
    private var batteryLevel: Int = 0
    override var trigger: String? = null
    private var speed: Double = 0.0
    private var pollingIntervalInSeconds: Long = 0
    private var lowSpeedThreshold: Double = 0.0
    private var highSpeedThreshold: Double = 0.0
    override var motion: String? = null
    private var algo: String? = null
    private val includedInSpeedCalc: Boolean = true
    private var locationSet = false
    private var notes: String? = null

    /**
     * Notes accumulate: after the first note, each new one is joined with a newline and a space,
     * so "A" then "B" gives "A\n B". An empty existing note is replaced.
     */
    override fun addNote(message: String?) {
        if (!notes.isNullOrEmpty()) {
            notes += "\n " + message
        } else {
            notes = message
        }
    }

    /**
     * Before setLocationInfo, this returns a location at (0, 0) with time 0; hasLocation tells
     * that apart from a real fix.
     */
    override fun getLocation(): FoursquareLocation {
        return FoursquareLocation(lat, lng).time(locationTime)
    }

    fun hasLocation(): Boolean {
        return locationSet
    }

    override fun setBatteryLevel(battery: Int) {
        batteryLevel = battery
    }

    /**
     * A null location leaves every field and the locationSet flag untouched.
     */
    override fun setLocationInfo(location: FoursquareLocation?) {
        if (location != null) {
            accuracy = location.accuracy
            lat = location.lat
            lng = location.lng
            locationTime = location.time
            locationSet = true
        }
    }

    override fun setMotionStatus(trigger: String?, speed: Double, motionStatus: String?, algo: String?) {
        // The polling interval and thresholds are copied from the settings at call time. Without a
        // stop-detection config, both thresholds become 0.0.
        pollingIntervalInSeconds = settings.pollingIntervalInSeconds
        val stopDetect = settings.stopDetect
        lowSpeedThreshold = stopDetect?.lowThres ?: 0.0
        highSpeedThreshold = stopDetect?.highThres ?: 0.0
        this.trigger = trigger
        this.speed = speed
        this.motion = motionStatus
        this.algo = algo
    }

    override fun setDidPingServer(ping: Boolean) {
        // No use atm.
    }

    override fun toString(): String {
        return toString(true)
    }

    fun toString(includeTimestamp: Boolean): String {
        val builder = StringBuilder()
        if (hasLocation()) {
            // Prints up to six decimal places with trailing zeros dropped, so 12.5 prints as
            // "12.5" and 40.7127753 as "40.712775".
            val format = DecimalFormat("#.######")
            if (includeTimestamp) {
                builder.append("Time: ").append(
                    DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.MEDIUM
                    ).format(time)
                ).append("\n")
                // A location time of 0 or less is treated as absent and skipped.
                if (locationTime > 0) {
                    builder.append("Location Time: ").append(
                        DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM
                        ).format(locationTime)
                    ).append("\n")
                }
            }
            builder.append("Accuracy: ").append(format.format(accuracy)).append(" meters\n")
            builder.append("Battery Level: ").append(batteryLevel).append("%\n")
            builder.append("Location: (").append(format.format(lat)).append(", ")
                .append(format.format(lng)).append(")\n")
            builder.append("Speed: ").append(format.format(speed)).append("\n")
            builder.append("LowSpeedThres: ").append(format.format(lowSpeedThreshold))
                .append("\n")
            builder.append("HighSpeedThres: ").append(format.format(highSpeedThreshold))
                .append("\n")
            builder.append("Polling interval in seconds: ")
                .append(pollingIntervalInSeconds).append("\n")
            builder.append("Motion state: ").append(motion).append("\n")
            builder.append("Trigger: ").append(trigger).append("\n")
            builder.append("Stop algo: ").append(algo).append("\n")

            if (!includedInSpeedCalc) {
                builder.append("Ignored this location in the speed calculations.")
            }
        }

        if (!notes.isNullOrEmpty()) {
            // The "Notes:" header only separates the notes from a location block; without a
            // location, the notes are the whole output.
            if (hasLocation()) {
                builder.append("Notes:\n")
            }

            builder.append(notes)
        }

        return builder.toString()
    }
}
