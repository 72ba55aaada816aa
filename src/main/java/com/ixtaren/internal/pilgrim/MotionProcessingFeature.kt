/*
 * PilgrimEngine picks motion features out of its location features, so only a class implementing
 * both interfaces is called. The recognition result may be null, while the transition is always
 * given.
 */
package com.ixtaren.internal.pilgrim

import android.content.Context
import com.ixtaren.internal.api.types.BackgroundWakeupSource
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransitionResult

/** A feature of the engine that is handed activity transitions. */
interface MotionProcessingFeature {
    fun isEnabled(): Boolean
    fun processMotion(context: Context, activityRecognition: ActivityRecognitionResult?, activityTransition: ActivityTransitionResult,
                      wakeupSource: BackgroundWakeupSource, needsEngineRestart: PilgrimEngine.NeedEngineRestart)
}
