/*
 * The kinds of place a visit can be, plus a helper that groups home and work.
 */
package com.ixtaren.pilgrim

enum class LocationType {
    HOME, WORK, VENUE, NONE, UNKNOWN;

    fun isHomeOrWork() = this == HOME || this == WORK
}
