/*
 * Network result helpers. One unwraps a response or turns the failure into an exception based on
 * the server error code. The other appends an exception's class and message to a log entry.
 */
package com.ixtaren.api.extensions

import com.ixtaren.internal.exceptions.ForcedFailException
import com.ixtaren.internal.network.Result
import com.ixtaren.internal.pilgrim.PilgrimSettings
import com.ixtaren.pilgrim.PilgrimLogEntry

/**
 * The response of a successful request. A refused consumer (401/403) throws IllegalAccessException,
 * any other failure ForcedFailException.
 */
fun <T> Result<T>.getResponseOrThrow(settings: PilgrimSettings, logItem: PilgrimLogEntry): T {
    val response = actualResponse
    // A successful result with a null body still falls through to the error branches below.
    if (isSuccessful && response != null) return response
    val error = foursquareError
    if (error?.code == 401 || error?.code == 403) throw IllegalAccessException("Consumer not authorized: $error")
    throw ForcedFailException("Request failed: $error")
}

fun logHttpError(logItem: PilgrimLogEntry, e: Exception) {
    logItem.addNote("HTTP error: ${e.javaClass.simpleName}: ${e.message}")
}
