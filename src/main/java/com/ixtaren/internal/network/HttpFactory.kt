/*
 * Holds the shared OkHttp client. addInterceptor swaps in a rebuilt client and is synchronized, so
 * two concurrent adds both survive.
 */
package com.ixtaren.internal.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient

class HttpFactory {
    @Volatile
    var client: OkHttpClient = OkHttpClient()
        private set

    @Synchronized
    fun addInterceptor(i: Interceptor) {
        client = client.newBuilder().addInterceptor(i).build()
    }
}
