/*
 * An immutable place record with an id, a name and coordinates.
 */
package com.ixtaren.pilgrim

data class Venue(val id: String, val name: String, val lat: Double, val lng: Double)
