/*
 * Gives Java callers static gzip and stack-trace helpers, with the gzip one tolerating null.
 */
package com.ixtaren.internal.util

import java.io.IOException

object StringUtils {
    /** Gzipped UTF-8 bytes, or null on null input or failure. */
    @JvmStatic
    fun gzip(s: String?): ByteArray? = try {
        // The call is fully qualified because an unqualified gzip would resolve to this member and
        // call itself. A null string skips compression and returns null.
        s?.let { com.ixtaren.internal.util.gzip(it) }
    } catch (e: IOException) {
        null
    }

    @JvmStatic
    fun stackTraceToString(t: Throwable): String = t.stackTraceToString()
}
