package com.ixtaren.internal.api.types

/** Both values in milliseconds. */
class MotionStateProviderConfig(val cooldown: Long, val staleTime: Long)
