/*
 * One access point seen in a scan, with its signal level, frequency and time.
 */
package com.ixtaren.internal.models

data class WifiScanResult(val ssid: String, val bssid: String, val level: Int, val frequency: Int, val timestamp: Long)
