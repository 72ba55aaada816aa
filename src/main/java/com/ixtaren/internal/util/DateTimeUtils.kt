/*
 * Time helpers: the current time as formatted text, and a check for exponentially spaced retries.
 */
package com.ixtaren.internal.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateTimeUtils {
    @JvmStatic
    fun getNowStringInFormat(format: String): String = SimpleDateFormat(format, Locale.US).format(Date())

    /** True once now >= startTime + 1 min * 2^(attempts - 1), the wait capped at one day. */
    @JvmStatic
    fun hasNowPassedExponentialBackoff(startTime: Long, attempts: Int): Boolean {
        // The shift is clamped to 0..11. Attempts of 0 or less wait 1 minute, attempt 3 waits 4
        // minutes, and from attempt 12 on the 2048 minutes exceed the one-day cap. The clamp also
        // keeps the shift from overflowing.
        val wait = minOf(TimeUnit.MINUTES.toMillis(1) shl (attempts - 1).coerceIn(0, 11), TimeUnit.DAYS.toMillis(1))
        return System.currentTimeMillis() >= startTime + wait
    }
}
