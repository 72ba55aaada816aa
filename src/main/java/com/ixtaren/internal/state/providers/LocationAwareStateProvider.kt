/*
 * A motion state provider that is also fed locations; it writes into a log entry that the caller
 * adds to the logger once processing returns.
 */
package com.ixtaren.internal.state.providers

import android.content.Context
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.ixtaren.internal.pilgrim.PilgrimEngine
import com.ixtaren.pilgrim.PilgrimLogEntry

interface LocationAwareStateProvider : MotionStateProvider {
    fun processLocation(context: Context, newLocation: FoursquareLocation, wakeupSource: BackgroundWakeupSource,
                        needsEngineRestart: PilgrimEngine.NeedEngineRestart, logItem: PilgrimLogEntry)
}
