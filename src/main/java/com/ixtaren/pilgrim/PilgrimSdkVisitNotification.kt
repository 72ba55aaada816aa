/*
 * Pairs a visit with the current location passed to handleVisit.
 */
package com.ixtaren.pilgrim

import com.ixtaren.api.FoursquareLocation

class PilgrimSdkVisitNotification(val visit: Visit, val currentLocation: FoursquareLocation)
