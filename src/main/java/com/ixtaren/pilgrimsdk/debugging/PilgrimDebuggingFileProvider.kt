/*
 * Exposes debugging files through a FileProvider. The companion places files under a "shared"
 * folder in the app's external files directory and converts them to content Uris. createSharedFile
 * refuses a name that already exists, while copyToFileProvider overwrites.
 */
package com.ixtaren.pilgrimsdk.debugging

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class PilgrimDebuggingFileProvider : FileProvider() {
    companion object {
        private const val SHARED_DIR = "shared"

        fun createSharedFile(context: Context, name: String): File? {
            val sharedDir = File(context.getExternalFilesDir(null), SHARED_DIR)
            val logFile = File(sharedDir, name)

            return if (logFile.create()) {
                logFile
            } else {
                null
            }
        }

        fun copyToFileProvider(context: Context, file: File, db: String): File {
            val downloadStorage = File(context.getExternalFilesDir(null), SHARED_DIR)
            return file.copyTo(File(downloadStorage, db), overwrite = true)
        }

        @JvmStatic
        fun getUriForFile(context: Context, file: File): Uri {
            // The authority is the package name plus a fixed suffix. It must match the provider's
            // declared authority, and the file must lie under a path that provider shares.
            return FileProvider.getUriForFile(context, context.packageName + ".pilgrimsdk.debugging.log.email.provider", file)
        }
    }

}
