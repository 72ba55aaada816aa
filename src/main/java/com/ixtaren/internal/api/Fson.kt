/*
 * Shares one Gson instance across the SDK. Tables write rows with toJson and read them with
 * fromJson, passing a TypeToken for generic types such as lists.
 */
package com.ixtaren.internal.api

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/** The SDK's Gson wrapper. fromJson returns null for null or malformed input. */
object Fson {
    private val gson = Gson()

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)

    @JvmStatic
    fun <T> toJson(obj: T?, typeToken: TypeToken<T>): String = gson.toJson(obj, typeToken.type)

    @JvmStatic
    fun <T> fromJson(json: String?, typeToken: TypeToken<T>): T? = try {
        // Only JsonParseException is caught, which also covers Gson's JsonSyntaxException
        // subclass; a null json skips parsing.
        json?.let { gson.fromJson<T>(it, typeToken.type) }
    } catch (e: JsonParseException) {
        null
    }

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = try {
        json?.let { gson.fromJson(it, clazz) }
    } catch (e: JsonParseException) {
        null
    }
}
