/*
 * Declares the arrival and departure callbacks that turn stop-detection decisions into visits.
 */
package com.ixtaren.internal.pilgrim

import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.StopDetectionAlgorithm
import com.ixtaren.pilgrim.PilgrimLogEntry
import com.ixtaren.pilgrim.Visit

interface VisitHandler {
    /**
     * Returns a nullable Visit; MotionDetectionStateMachine calls this on a transition into
     * STOPPED and ignores the result.
     */
    fun onArrival(newLocation: FoursquareLocation, logItem: PilgrimLogEntry, needEngineRestart: PilgrimEngine.NeedEngineRestart,
                  stopDetectionAlgorithm: StopDetectionAlgorithm): Visit?

    /** Returns true when the visit has ended. */
    fun onDeparture(departingVisit: Visit, newLocation: FoursquareLocation, providerName: String, logItem: PilgrimLogEntry): Boolean
}
