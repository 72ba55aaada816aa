/*
 * Turns a FoursquareRequest into one blocking OkHttp call on the HttpFactory's current client and
 * maps the outcome into a Result.
 */
package com.ixtaren.internal.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtaren.internal.network.request.FoursquareRequest
import com.ixtaren.internal.util.PilgrimApiUtils
import okhttp3.FormBody
import okhttp3.Request
import java.io.IOException

/**
 * Sends requests form-encoded to [baseUrl] + path and parses the `response` part of the
 * `{"meta":{...},"response":{...}}` answer into the request's type.
 */
class RequestExecutor(private val httpFactory: HttpFactory, private val baseUrl: String) {
    private val gson = Gson()

    fun <T> submitBlocking(request: FoursquareRequest<T>): Result<T> {
        // Params go out as form fields in the map's order.
        val form = FormBody.Builder().apply { request.params.forEach { (k, v) -> add(k, v) } }.build()
        val httpRequest = Request.Builder()
                .url(baseUrl + request.path)
                .header("User-Agent", PilgrimApiUtils.userAgentString)
                .method(request.method, form)
                .build()
        return try {
            // use closes the response even when parsing fails.
            httpFactory.client.newCall(httpRequest).execute().use { resp ->
                val json = runCatching { JsonParser.parseString(resp.body()?.string()).asJsonObject }.getOrNull()
                val parsed = runCatching { gson.fromJson<T>(json?.get("response"), request.type) }.getOrNull()
                // Success needs both a 2xx status and a parsed response part, so a 200 whose body
                // lacks that part becomes an error with code 200.
                if (resp.isSuccessful && parsed != null) {
                    Result(parsed, null)
                } else {
                    val meta = json?.get("meta") as? JsonObject
                    Result<T>(null, FoursquareError(resp.code(), meta?.str("errorType"), meta?.str("errorDetail")))
                }
            }
        } catch (e: IOException) {
            // Only I/O failures are caught here; they become code -1, with the exception message
            // as the detail.
            Result(null, FoursquareError(-1, "io_error", e.message))
        }
    }

    /**
     * An absent or non-primitive field gives null rather than throwing.
     */
    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
