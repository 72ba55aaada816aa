/*
 * Chooses the speed strategy for stop detection from the configured algorithm. The when has no
 * else branch, so adding a StopDetectionAlgorithm value will not compile until it gets a case
 * here.
 */
package com.ixtaren.internal.stopdetection

import android.content.Context
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.api.types.StopDetectionAlgorithm
import com.ixtaren.pilgrim.PilgrimCachedFileCollection

class SpeedStrategyFactory {
    /** Restores the saved strategy state, or starts fresh when none is saved. */
    fun buildSpeedStrategy(context: Context, algo: StopDetectionAlgorithm): BaseSpeedStrategy = when (algo) {
        StopDetectionAlgorithm.EMA -> Fson.fromJson(PilgrimCachedFileCollection.loadRadarMotionState(context),
                EmaSpeedStrategy::class.java) ?: EmaSpeedStrategy()
    }
}
