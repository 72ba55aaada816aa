/*
 * Forwards debug and error messages to Android's Log. Errors always use the PilgrimSdk tag, and
 * JvmOverloads gives Java callers a d without the throwable.
 */
package com.ixtaren.internal.util

import android.util.Log

object FsLog {
    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, t: Throwable? = null) {
        Log.d(tag, msg, t)
    }

    @JvmStatic
    fun e(msg: String, t: Throwable?) {
        Log.e("PilgrimSdk", msg, t)
    }
}
