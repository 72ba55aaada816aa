package com.ixtaren.internal.network

/** A failed request: HTTP status (-1 for an I/O failure) and the server's meta errorType/errorDetail. */
data class FoursquareError(val code: Int, val errorType: String?, val errorDetail: String?)
