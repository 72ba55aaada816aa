/*
 * The contract through which exceptions are handed to a reporter.
 */
package com.ixtaren.pilgrim

interface PilgrimErrorReporter {
    fun reportException(ex: Exception)
}
