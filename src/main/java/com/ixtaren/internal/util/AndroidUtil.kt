/*
 * Reads the app's location permissions and maps them to a LocationAuthorization, allowing for the
 * API level, and reports whether code runs on the main thread. Every permission check goes through
 * the private granted helper.
 */
package com.ixtaren.internal.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.ixtaren.internal.api.types.LocationAuthorization

object AndroidUtil {
    @JvmStatic
    fun onMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun getCurrentLocationAuthorization(context: Context): LocationAuthorization = when {
        // Either fine or coarse location is enough to avoid DENIED.
        !granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationAuthorization.DENIED
        // API 29 introduced the separate background permission, so below it any foreground grant
        // counts as always. For example, on API 30 with fine location but not background location
        // the result is AUTHORIZED_FOREGROUND.
        Build.VERSION.SDK_INT < 29 || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
            LocationAuthorization.AUTHORIZED_ALWAYS
        else -> LocationAuthorization.AUTHORIZED_FOREGROUND
    }

    /** Background location is granted, or (before API 29) fine location is. */
    @JvmStatic
    fun hasBackgroundLocationPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < 29) granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        else granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
