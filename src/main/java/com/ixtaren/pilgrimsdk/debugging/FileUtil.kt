/*
 * Creates this file along with any missing parent directories, and returns false instead of
 * throwing if the file already exists, a parent is not a directory, or creation fails.
 */
package com.ixtaren.pilgrimsdk.debugging

import java.io.File
import java.io.IOException

fun File.create(): Boolean {
    if (this.exists()) {
        return false
    }

    this.parentFile?.apply {
        if (exists()) {
            if (!isDirectory) {
                return false
            }
        } else {
            if (!mkdirs()) {
                return false
            }
        }
    }

    return try {
        createNewFile()
    } catch (ioe: IOException) {
        false
    }
}
