/*
 * A single-method exception handler; as a fun interface it can be a lambda, as in
 * PilgrimSdkOptions' no-op default.
 */
package com.ixtaren.pilgrim

fun interface PilgrimExceptionHandler {
    fun logException(e: Exception)
}
