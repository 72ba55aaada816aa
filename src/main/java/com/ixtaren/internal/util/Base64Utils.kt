package com.ixtaren.internal.util

import android.util.Base64

object Base64Utils {
    @JvmStatic
    fun encode(bytes: ByteArray): ByteArray = Base64.encode(bytes, Base64.NO_WRAP)

    @JvmStatic
    fun decode(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
}
