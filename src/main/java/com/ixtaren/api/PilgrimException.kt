/*
 * Captures a throwable's class name and message next to frames the caller has already converted.
 */
package com.ixtaren.api

import com.ixtaren.internal.api.types.PilgrimStackTraceElement

/** A Gson-friendly snapshot of an exception or any other throwable in its cause chain. */
class PilgrimException(exception: Throwable, stackElements: List<PilgrimStackTraceElement>) {
    val name: String = exception.javaClass.name
    val message: String? = exception.message
    /**
     * The list is kept as given; nothing is read from the throwable's own stack.
     */
    val stackTrace: List<PilgrimStackTraceElement> = stackElements
}
