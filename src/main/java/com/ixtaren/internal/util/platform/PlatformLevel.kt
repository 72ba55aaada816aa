/*
 * Answers device-state questions about network connectivity, charging and battery percentage
 * through one shared instance from get(). Both battery queries read the sticky battery broadcast
 * through batteryIntent.
 */
package com.ixtaren.internal.util.platform

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager

/** Device state queries. */
class PlatformLevel private constructor() {

    @Suppress("DEPRECATION")
    fun hasNetwork(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun isDeviceCharging(context: Context): Boolean =
        (batteryIntent(context)?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

    /** Battery percentage, or -1 when unknown. */
    fun batteryLevel(context: Context): Int {
        val intent = batteryIntent(context) ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Missing extras and a zero scale are caught before dividing. Integer division truncates,
        // so level 45 of scale 50 gives 90 and 1 of 3 gives 33.
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    private fun batteryIntent(context: Context): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    companion object {
        private val INSTANCE = PlatformLevel()

        @JvmStatic
        fun get(): PlatformLevel = INSTANCE
    }
}
