/*
 * Wraps one yes-or-no answer on whether a geofence is confirmed.
 */
package com.ixtaren.internal.api.types

class GeofenceConfirmation(val isGeofenceConfirmed: Boolean)
