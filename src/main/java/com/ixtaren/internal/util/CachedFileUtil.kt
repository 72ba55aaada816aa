/*
 * Keeps load, save and delete in agreement on which directory a name lives in and on the version
 * header line.
 */
package com.ixtaren.internal.util

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Small text files in filesDir (internal) or cacheDir. The first line holds a format version;
 * a file written with another version loads as null.
 */
object CachedFileUtil {
    @JvmStatic
    fun load(context: Context, name: String, version: Int, internal: Boolean): String? {
        val file = file(context, name, internal)
        if (!file.exists()) return null
        val text = try {
            file.readText()
        } catch (e: IOException) {
            // A read failure is treated the same as a missing file.
            return null
        }
        val header = text.substringBefore('\n')
        // Only the text before the first newline is the header, and a non-numeric header never
        // matches. A file holding just a matching header with no newline loads as an empty string.
        // Saving version 3 with content "a\nb" writes "3\na\nb", and loading it with version 3
        // returns "a\nb".
        return if (header.toIntOrNull() == version) text.substringAfter('\n', "") else null
    }

    @JvmStatic
    fun save(context: Context, name: String, version: Int, content: String, internal: Boolean) {
        // Replaces the whole file; unlike load, an IOException here reaches the caller.
        file(context, name, internal).writeText("$version\n$content")
    }

    @JvmStatic
    fun delete(context: Context, name: String) {
        // Removes the name from both directories because the caller does not say which one holds
        // it; a missing file is ignored.
        file(context, name, true).delete()
        file(context, name, false).delete()
    }

    private fun file(context: Context, name: String, internal: Boolean) =
        File(if (internal) context.filesDir else context.cacheDir, name)
}
