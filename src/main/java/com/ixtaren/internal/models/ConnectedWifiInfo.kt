/*
 * Carries the connected network's SSID, which may be null, into PilgrimEngine.submitConnectedWifi.
 */
package com.ixtaren.internal.models

data class ConnectedWifiInfo(val ssid: String?)
