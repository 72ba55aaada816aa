/*
 * Next-ping settings: a minimum time and an optional stop region; zero and null until filled.
 */
package com.ixtaren.internal.api.types

import com.ixtaren.api.types.StopRegion

class NextPing {
    var minTime: Long = 0
    var stopRegion: StopRegion? = null
}
