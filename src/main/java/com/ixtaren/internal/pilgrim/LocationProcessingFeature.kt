/*
 * PilgrimEngine calls initialize once while it is being built, then processLocation on each
 * enabled feature for every location. A feature marks needsEngineRestart so the engine requests
 * updates again after the batch.
 */
package com.ixtaren.internal.pilgrim

import android.content.Context
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.types.BackgroundWakeupSource

/** A feature of the engine that is handed every location. */
interface LocationProcessingFeature {
    fun isEnabled(): Boolean
    fun initialize(context: Context, engine: PilgrimEngine, services: PilgrimServiceContainer.PilgrimServices)
    fun onSdkConfigurationChanged()
    fun processLocation(context: Context, newLocation: FoursquareLocation, wakeupSource: BackgroundWakeupSource,
                        needsEngineRestart: PilgrimEngine.NeedEngineRestart)
    fun clear(context: Context)
}
