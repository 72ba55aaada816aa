/*
 * The location permission level in force, recorded with each trail location.
 */
package com.ixtaren.internal.api.types

enum class LocationAuthorization { AUTHORIZED_ALWAYS, AUTHORIZED_FOREGROUND, DENIED }
