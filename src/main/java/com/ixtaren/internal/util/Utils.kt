/*
 * Defines a helper that runs the given block once, immediately, on the calling thread.
 */
package com.ixtaren.internal.util

fun employeeUseOnly(runOnlyIfAnEmployee: () -> Unit) {
    runOnlyIfAnEmployee.invoke()
}
