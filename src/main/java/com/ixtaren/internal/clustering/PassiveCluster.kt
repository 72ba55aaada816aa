/*
 * A stored cluster: its centre, radius and home, work or venue label.
 */
package com.ixtaren.internal.clustering

import com.ixtaren.pilgrim.LocationType

class PassiveCluster(val lat: Double, val lng: Double, val radius: Double, val type: LocationType)
