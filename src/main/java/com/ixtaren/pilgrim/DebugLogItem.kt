/*
 * A stored debug log row whose toString renders its non-null parts one per line.
 */
package com.ixtaren.pilgrim

/** One stored debug log row; [location] is "lat, lng" text. */
data class DebugLogItem(
    val timestamp: Long,
    val level: LogLevel,
    val notes: String?,
    val motion: String?,
    val trigger: String?,
    val location: String?
) {
    /**
     * Notes go unlabelled and the other parts get labels. Notes "x" with motion "walking" print
     * "x\nMotion: walking\n", and a row with all four null prints only the newline postfix.
     */
    override fun toString(): String = listOfNotNull(
        notes,
        motion?.let { "Motion: $it" },
        trigger?.let { "Trigger: $it" },
        location?.let { "Location: $it" }
    ).joinToString("\n", postfix = "\n")
}
