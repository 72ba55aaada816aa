/*
 * Copies a StackTraceElement's four fields for PilgrimException's JSON; fileName may be null.
 */
package com.ixtaren.internal.api.types

class PilgrimStackTraceElement(element: StackTraceElement) {
    val className: String = element.className
    val methodName: String = element.methodName
    val fileName: String? = element.fileName
    val lineNumber: Int = element.lineNumber
}
