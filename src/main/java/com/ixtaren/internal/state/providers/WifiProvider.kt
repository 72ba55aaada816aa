/*
 * Declares how a provider is told that the device connected to a Wi-Fi network, together with the
 * log entry for that event.
 */
package com.ixtaren.internal.state.providers

import android.content.Context
import com.ixtaren.internal.models.ConnectedWifiInfo
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.pilgrim.PilgrimLogEntry

interface WifiProvider {
    fun processConnectedWifi(context: Context, connectedWifiInfo: ConnectedWifiInfo,
                             needsEngineRestart: PilgrimEngine.NeedEngineRestart, logItem: PilgrimLogEntry)
}
