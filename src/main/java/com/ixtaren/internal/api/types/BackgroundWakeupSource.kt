/*
 * Names what woke the SDK in the background; stored with each trail location.
 */
package com.ixtaren.internal.api.types

enum class BackgroundWakeupSource { FUSED_CONTINUOUS, ACTIVITY_TRANSITION, WIFI_CONNECTED, FOREGROUND_SERVICE, TEST }
