/*
 * The stop-detection algorithms on offer; EMA is the sole choice.
 */
package com.ixtaren.internal.api.types

enum class StopDetectionAlgorithm { EMA }
