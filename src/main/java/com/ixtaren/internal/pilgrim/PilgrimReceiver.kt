/*
 * Receives broadcasts and forwards each one to the engine within the same call. These are fused
 * location batches, activity-transition results (paired with any activity-recognition result in
 * the same intent) and Wi-Fi connection changes with the current SSID. Any other action is
 * ignored, as is any broadcast that arrives while the engine can't be obtained.
 */
package com.ixtaren.internal.pilgrim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.models.ConnectedWifiInfo
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.LocationResult

/** Hands play-services location and transition results and Wi-Fi connections to the engine, synchronously. */
@Suppress("DEPRECATION")
class PilgrimReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a configured SDK (e.g. a fresh process woken by play-services) there is nothing to feed.
        val engine = runCatching { PilgrimEngine.get() }.getOrNull() ?: return
        when (intent.action) {
            // extractResult returns null when the intent holds no location result, and then
            // nothing is submitted; the wakeup source tags these fixes as continuous fused
            // updates.
            ACTION_LOCATION -> LocationResult.extractResult(intent)
                    ?.let { engine.submitLocations(it.locations, BackgroundWakeupSource.FUSED_CONTINUOUS) }
            ACTION_MOTION -> ActivityTransitionResult.extractResult(intent)?.let {
                // The transition result is required, while the recognition result may be null and
                // is passed through as it is.
                engine.submitMotion(it, ActivityRecognitionResult.extractResult(intent), BackgroundWakeupSource.ACTIVITY_TRANSITION)
            }
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                // Disconnects and intermediate states are dropped; only a connected network is
                // reported.
                if (networkInfo?.isConnected == true) {
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // The SSID is read from WifiManager at delivery time and passed unchanged,
                    // including any quotes or placeholder the platform puts on it.
                    engine.submitConnectedWifi(ConnectedWifiInfo(wifiManager.connectionInfo.ssid))
                }
            }
        }
    }

    companion object {
        const val ACTION_LOCATION = "com.ixtaren.pilgrim.LOCATION"
        const val ACTION_MOTION = "com.ixtaren.pilgrim.MOTION"
    }
}
