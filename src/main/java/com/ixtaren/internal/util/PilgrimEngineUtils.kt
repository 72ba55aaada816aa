package com.ixtaren.internal.util

import android.content.Context
import android.location.Location
import android.net.Uri

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.api.types.StopRegion
import com.ixtaren.internal.api.types.NextPing
import com.ixtaren.internal.pilgrim.PilgrimSettings
import com.ixtaren.internal.pilgrim.SdkPreferences
import com.ixtaren.internal.util.platform.PlatformLevel
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.PilgrimUserInfo

import java.text.DateFormat
import java.util.Date

/**
 * Utilities used around the SDK.
 */
object PilgrimEngineUtils {

    /**
     * Sets up the default geofence for the user at the provided location.
     *
     * @param loc the location of the user on the device
     */
    @JvmStatic
    fun createDefaultFence(settings: PilgrimSettings, loc: FoursquareLocation?): NextPing {
        // With a null location the returned NextPing has no stop region and a default minTime.
        // Callers still get a non-null object either way.
        val nextPing = NextPing()
        if (loc != null) {
            // Create a stop region with the default place size
            val newStopRegion = StopRegion(loc.lat, loc.lng, settings.defaultPlaceSize)
            nextPing.minTime = 60 * 60L
            nextPing.stopRegion = newStopRegion
        }

        return nextPing
    }

    /**
     * Determines if the user has left the currently fenced in location.
     *
     * @param currentLocation The users current location
     * @param multiplier      Easy way to expand or shrink the geofence
     * @param gf              The current geofence for the user
     * @return True if the user is outside of the geofence. False otherwise or if either value is missing.
     */
    @JvmStatic
    fun didExitCurrentGeoFence(currentLocation: FoursquareLocation?, multiplier: Double,
                               gf: StopRegion?, settings: PilgrimSettings): Boolean {
        if (currentLocation == null || gf == null) {
            return false
        }

        // The new exit detection path ignores multiplier; only the legacy path scales gf.radius.
        // For example, radius 100 with multiplier 1.5 counts as an exit beyond 150 m.
        return if (settings.shouldUseNewExitDetection()) {
            LocationUtils.isOutsideOfStopRegion(gf, currentLocation)
        } else {
            // distanceBetween writes the distance in meters to index 0. The array has room for 3
            // entries because the platform also writes the initial and final bearings when there
            // is space.
            val distanceResults = FloatArray(3)
            Location.distanceBetween(gf.lat, gf.lng, currentLocation.lat, currentLocation.lng, distanceResults)
            // The comparison is strictly greater, so a point exactly on the scaled boundary counts
            // as inside.
            distanceResults[0] > gf.radius * multiplier
        }
    }

    /**
     * Returns a date-time String formatted for the given [FoursquareLocation].
     */
    @JvmStatic
    fun getLocationDateTime(loc: FoursquareLocation): String =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                    .format(loc.time)

    /**
     * Returns an encoded query String of the non-empty entries of the SDK user info, or null.
     */
    @JvmStatic
    fun getSdkUserInfoAsArgs(userInfo: PilgrimUserInfo?): String? {
        if (userInfo == null) {
            return null
        }

        val encodedArgs = Uri.Builder()
        userInfo.entries.forEach { args ->
            val key = args.key
            val value = args.value
            // Entries with an empty key or value are skipped. If every entry is skipped, the built
            // Uri has no query and encodedQuery is null.
            if (key.isNotEmpty() && value.isNotEmpty()) {
                encodedArgs.appendQueryParameter(key, value)
            }
        }

        val urlArgs = encodedArgs.build()
        return urlArgs.encodedQuery
    }

    /**
     * Switches to long polling intervals to save power, unless already in low battery mode.
     *
     * @return Returns whether the settings were changed.
     */
    @JvmStatic
    fun handleBatteryLow(settings: PilgrimSettings, logItem: PilgrimLogEntry): Boolean {
        val lowBatteryPollingInterval = 10 * 60L
        // Any polling interval of exactly 600 s, whatever set it, is treated as already being in
        // low-battery mode and is left unchanged.
        if (settings.pollingIntervalInSeconds == lowBatteryPollingInterval) {
            logItem.addNote(
                    "Still in a low battery state, still using long polling intervals to save power [ 600s]."
            )
            return false
        }

        logItem.addNote("Low battery detected, dropping to 600 second polling intervals.")

        // handleBatteryOk looks for the "lowbattery" reason before it restores the server sample
        // rate.
        settings.setPollingIntervalInSeconds(lowBatteryPollingInterval, "lowbattery")

        // With no stopDetect config, only the polling interval changes.
        settings.stopDetect?.apply {
            fastestIntervalInSeconds = 10 * 60
        }

        return true
    }

    /**
     * Resumes the server requested sample rate after low battery mode and fixes the fastest interval.
     *
     * @return Returns whether the settings were changed.
     */
    @JvmStatic
    fun handleBatteryOk(settings: PilgrimSettings, logItem: PilgrimLogEntry): Boolean {
        settings.stopDetect?.let {
            // Polling already matches the server requested rate
            if (settings.pollingIntervalInSeconds == it.sampleRateInSeconds) {
                logItem.addNote(
                        "Battery looks ok and sample rate matches server requested rate [${it.sampleRateInSeconds} s]."
                )

                if (it.fastestIntervalInSeconds != 60L) {
                    logItem.addNote(
                            "Fastest Interval doesnt match expected. ${it.fastestIntervalInSeconds} vs 60"
                    )
                    it.fastestIntervalInSeconds = 60
                    return true
                }

                return false
            }

            // Only the "lowbattery" reason restores the server rate. "serversleeprequest" and any
            // other reason leave the settings untouched and return false.
            settings.pollingIntervalWhy.let { why ->
                when (why) {
                    "serversleeprequest" -> {
                        return false
                    }

                    "lowbattery" -> {
                        logItem.addNote(
                                "Battery is in decent shape now, resuming normal sample rate [ ${it.sampleRateInSeconds} s]."
                        )
                        settings.setPollingIntervalInSeconds(
                                it.sampleRateInSeconds, "normal"
                        )

                        it.fastestIntervalInSeconds = 60
                        return true
                    }

                    else -> {}
                }
            }
        }

        // A null stopDetect also ends here, returning false with nothing changed.
        return false
    }

    /**
     * Returns true if the battery level is above the currently set minimum battery level and/or if the battery
     * status is currently charging.
     *
     * @return true if the battery is above the minimum battery level or is currently charging.
     */
    @JvmStatic
    fun isBatteryOk(context: Context, settings: PilgrimSettings, battery: Int): Boolean {
        // The level must be strictly above the minimum, so a level equal to minBatteryLevel is
        // only ok when charging. The charging check runs only if the level check fails.
        return (battery > settings.minBatteryLevel) || PlatformLevel.get().isDeviceCharging(context)
    }

    /**
     * Returns true once more than 50 pings have been made today.
     */
    @JvmStatic
    fun shouldThrottleNetwork(sdkPreferences: SdkPreferences): Boolean = sdkPreferences.getTotalPingsForDay(Date()) > 50
}
