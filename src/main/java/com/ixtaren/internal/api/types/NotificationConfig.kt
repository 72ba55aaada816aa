/*
 * Whether arrivals and departures are notified; both default to true when omitted in Kotlin calls.
 */
package com.ixtaren.internal.api.types

data class NotificationConfig(val sendArrival: Boolean = true, val sendDeparture: Boolean = true)
