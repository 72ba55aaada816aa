/*
 * Common contract for providers; name identifies the provider on departures.
 */
package com.ixtaren.internal.state.providers

import com.ixtaren.internal.state.MotionDetectionStateMachine

interface MotionStateProvider {
    val name: String
    fun initialize(stateMachine: MotionDetectionStateMachine)
    fun clear()
    fun reset()
}
