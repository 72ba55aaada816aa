/*
 * Registers for system component callbacks and only writes debug log notes. Configuration changes
 * are ignored, and neither memory callback frees anything itself.
 */
package com.ixtaren.pilgrim

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.ixtaren.internal.logging.PilgrimLogger

class PilgrimDeviceComponents(private val logger: PilgrimLogger) : ComponentCallbacks2 {


    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {
        logger.addInternalLogNote(LogLevel.DEBUG, "Trimming memory for low memory")


    }

    /**
     * The TRIM_MEMORY constants matched below are deprecated on recent Android levels, so the
     * warning is silenced.
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        // Levels other than the three matched ones are logged as their raw number, e.g. an
        // unlisted level 5 is logged as "5".
        val explanation =
            when (level) {
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "Background"
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "Complete"
                ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "Moderate"
                else -> "$level"
            }
        logger.addInternalLogNote(LogLevel.DEBUG, "Trimming memory at level: $explanation")


    }
}
