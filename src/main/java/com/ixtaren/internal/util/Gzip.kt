/*
 * Compresses text in memory; use closes the gzip stream, which writes its trailer, before
 * out.toByteArray reads the bytes.
 */
package com.ixtaren.internal.util

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** Gzips the UTF-8 bytes of [s]. */
fun gzip(s: String): ByteArray {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(s.toByteArray()) }
    return out.toByteArray()
}
