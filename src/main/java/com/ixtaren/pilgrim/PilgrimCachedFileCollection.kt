/*
 * Wraps CachedFileUtil to read, write and delete two cached JSON files, one for radar motion state
 * and one for radar settings. Every load and save passes the same fixed 0 and true arguments
 * through unchanged.
 */
package com.ixtaren.pilgrim

import android.content.Context
import com.ixtaren.internal.util.CachedFileUtil

/**
 * The private constructor blocks instances, so callers only use the static companion methods.
 */
class PilgrimCachedFileCollection private constructor() {

    companion object {

        @JvmStatic
        fun delete(context: Context) {
            // Only the motion state file is removed here; the radar settings file is left in
            // place.
            deleteRadarMotionState(context)
        }

        @JvmStatic
        fun deleteRadarMotionState(context: Context) {
            CachedFileUtil.delete(context, "rdms.json")
        }

        @JvmStatic
        fun loadRadarMotionState(context: Context): String? {
            return CachedFileUtil.load(context, "rdms.json",
                0,
                true)
        }

        @JvmStatic
        fun loadRadarSettings(context: Context): String? {
            return CachedFileUtil.load(context, "rdss.json",
                0,
                true)
        }

        @JvmStatic
        fun saveRadarMotionState(context: Context, content: String) {
            CachedFileUtil.save(context, "rdms.json",
                0,
                content,
                true)
        }

        @JvmStatic
        fun saveRadarSettings(context: Context, content: String) {
            CachedFileUtil.save(context, "rdss.json",
                0,
                content,
                true)
        }
    }
}
