/*
 * The contract for one log entry. The logger's createLogEntry makes it, callers fill in notes,
 * trigger, motion, location, battery and ping state, and addLogItem stores it.
 */
package com.ixtaren.pilgrim

import com.ixtaren.api.FoursquareLocation

interface PilgrimLogEntry {
    var trigger: String?
    var motion: String?
    fun addNote(message: String?)
    fun getLocation(): FoursquareLocation
    fun setBatteryLevel(battery: Int)
    fun setLocationInfo(location: FoursquareLocation?)
    fun setMotionStatus(trigger: String?, speed: Double, motionStatus: String?, algo: String?)
    fun setDidPingServer(ping: Boolean)
}
