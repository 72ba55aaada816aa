/*
 * Stores the server's user-state list as a JSON string in SdkPreferences and reads it back as a
 * list of strings.
 */
package com.ixtaren.internal.pilgrim

import android.content.Context
import com.ixtaren.internal.api.Fson
import com.google.gson.reflect.TypeToken

/** The user states last sent by the server, kept in [SdkPreferences]. */
object UserStatesCache {

    fun getLastKnownUserStates(context: Context): List<String>? =
            Fson.fromJson(SdkPreferences(context).userStates, object : TypeToken<List<String>>() {})

    @Suppress("UNUSED_PARAMETER")
    fun saveUserStates(context: Context, states: List<String>?, prefs: SdkPreferences) {
        // A null list stores null, which SharedPreferences treats as removing the key.
        prefs.userStates = states?.let { Fson.toJson(it) }
    }
}
