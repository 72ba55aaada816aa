package com.ixtaren.internal.exceptions

/** A failed API request that has already been logged as an HTTP error. */
class ForcedFailException(message: String?) : Exception(message)
