/*
 * Infers a stopped state from wifi connections. Each reported connection is compared by SSID with
 * the last stored one, and a change within the stale window schedules a delayed check. If the
 * device is still on the same SSID after the cooldown, the state machine is told the device is
 * STOPPED. Defaults apply unless a config is given.
 */
package com.ixtaren.internal.state.providers

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler

import com.ixtaren.internal.api.types.MotionStateProviderConfig
import com.ixtaren.internal.models.ConnectedWifiInfo
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.internal.pilgrim.PilgrimServiceContainer
import com.ixtaren.internal.state.MotionDetectionStateMachine
import com.ixtaren.pilgrim.LogLevel
import com.ixtaren.pilgrim.PilgrimLogEntry

import java.util.concurrent.TimeUnit

internal class WifiStateProvider(
        val context: Context,
        val services: PilgrimServiceContainer.PilgrimServices,
        val config: MotionStateProviderConfig? = null
) : MotionStateProvider, WifiProvider {

    override val name = "WiFi"
    private lateinit var stateMachine: MotionDetectionStateMachine
    /**
     * Defaults of 30 seconds and 2 hours, replaced in init when a config is supplied.
     */
    private var cooldownMillis: Long = TimeUnit.SECONDS.toMillis(30)
    private var staleTimeMillis: Long = TimeUnit.HOURS.toMillis(2)

    init {
        config?.apply {
            cooldownMillis = this.cooldown
            staleTimeMillis = this.staleTime
        }
    }

    override fun initialize(stateMachine: MotionDetectionStateMachine) {
        this.stateMachine = stateMachine
    }

    /**
     * The stored connection is overwritten on every call, scheduled or not, so the next call
     * compares against this one.
     */
    override fun processConnectedWifi(context: Context, connectedWifiInfo: ConnectedWifiInfo, needsEngineRestart: PilgrimEngine.NeedEngineRestart, logItem: PilgrimLogEntry) {

        val lastConnectedWifi = services.sdkPreferences().getLastConnectedWifiInfo()
        val lastConnectedTimestamp = services.sdkPreferences().getLastConnectedWifiTimestamp()

        // A missing stored connection counts as a change unless the new SSID is also null.
        if (lastConnectedWifi?.ssid != connectedWifiInfo.ssid) {
            // With the default 2-hour window, a stored timestamp 1 hour old schedules a check and
            // one 3 hours old does not; a timestamp of 0 always schedules.
            if (lastConnectedTimestamp == 0L || lastConnectedTimestamp > System.currentTimeMillis() - staleTimeMillis) {
                // The connected wifi changed; check later whether we are still on it
                scheduleStoppedCheck(connectedWifiInfo, needsEngineRestart, logItem)
            }
        }

        services.sdkPreferences().setLastConnectedWifiInfo(connectedWifiInfo)
    }

    private fun scheduleStoppedCheck(connectedWifiInfo: ConnectedWifiInfo, needsEngineRestart: PilgrimEngine.NeedEngineRestart, logItem: PilgrimLogEntry) {
        // After the cooldown, check whether we're still at that same wifi
        val checkRunnable = Runnable {
            val wifiInfo = getCurrentWifiInfo()
            if (wifiInfo?.ssid == connectedWifiInfo.ssid) {
                // We're still connected to the same wifi, so we're stopped
                stateMachine.updateState(this, null, logItem, needsEngineRestart, MotionDetectionStateMachine.MotionState.STOPPED)
                services.logger().addInternalLogNote(LogLevel.DEBUG, "Wifi State provider changed state to STOPPED")
            }
        }
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, and the check runs on that thread. clear and reset do not cancel pending checks.
        val handler = Handler()
        handler.postDelayed(checkRunnable, cooldownMillis)
    }

    private fun getCurrentWifiInfo(): WifiInfo? {
        // Reads the live connection at check time, not the stored preference.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo
    }

    override fun clear() {
        // Noop
    }

    override fun reset() {
        // Noop
    }
}
