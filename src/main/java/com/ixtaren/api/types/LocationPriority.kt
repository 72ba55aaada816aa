/*
 * Maps each SDK priority one to one onto a Play services LocationRequest constant, exposed as
 * systemValue.
 */
package com.ixtaren.api.types

import com.google.android.gms.location.LocationRequest

enum class LocationPriority(val systemValue: Int) {
    HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),
    BALANCED(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
    LOW_POWER(LocationRequest.PRIORITY_LOW_POWER),
    NO_POWER(LocationRequest.PRIORITY_NO_POWER)
}
