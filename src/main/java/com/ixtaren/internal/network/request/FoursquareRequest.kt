/*
 * Describes one API call; it is built through Builder and sent by RequestExecutor.
 */
package com.ixtaren.internal.network.request

import java.lang.reflect.Type

/** One API call: HTTP [method], [path] under the base URL, form [params] and the [type] of its response. */
class FoursquareRequest<T>(val method: String, val path: String, val params: Map<String, String>, val type: Type) {

    class Builder<T>(private val method: String, private val path: String, private val type: Type) {
        private val params = LinkedHashMap<String, String>()

        fun addParam(name: String, value: String?): Builder<T> {
            // Null values are dropped, so optional params vanish from the form. A repeated name
            // keeps the last value but stays in its first position.
            if (value != null) params[name] = value
            return this
        }

        fun build() = FoursquareRequest<T>(method, path, params, type)
    }
}
