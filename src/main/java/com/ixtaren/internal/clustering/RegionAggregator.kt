/*
 * Turns location history into labelled clusters and saves them to shared preferences as JSON.
 * findClusterForLocation reads that JSON back and returns the first saved cluster whose radius
 * contains the fix. It returns null until saveRegions has stored the output of calculateRegions.
 */
package com.ixtaren.internal.clustering

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.ixtaren.api.FoursquareLocation
import com.ixtaren.internal.api.Fson
import com.ixtaren.internal.util.DistanceUtils
import com.ixtaren.pilgrim.LocationType
import java.util.Calendar

/**
 * Groups region history into clusters of ~150 m: the one with most night points is HOME, the one
 * with most weekday office-hour points is WORK, the rest VENUE.
 */
object RegionAggregator {
    /**
     * Used both as the grouping distance and as the radius stored on every cluster.
     */
    private const val RADIUS = 150.0

    fun calculateRegions(history: List<FoursquareLocation>): List<PassiveCluster> {
        val groups = mutableListOf<MutableList<FoursquareLocation>>()
        for (point in history) {
            // This is a greedy single pass. Each point joins the first group whose centre,
            // recomputed from all its points, lies within RADIUS; otherwise it starts a new group.
            // Results therefore depend on input order.
            groups.firstOrNull { DistanceUtils.distanceBetween(centre(it), point) <= RADIUS }?.add(point)
                    ?: groups.add(mutableListOf(point))
        }
        // Groups with fewer than three points never become clusters.
        val clusters = groups.filter { it.size >= 3 }
        // takeIf leaves home null when no cluster has any night point.
        val home = clusters.maxByOrNull { it.count(::isNight) }?.takeIf { it.any(::isNight) }
        // home is excluded by identity, so one cluster cannot be both. For example, clusters with
        // 5 and 2 weekday 9-to-16 points give WORK to the first, unless it is home.
        val work = clusters.filter { it !== home }.maxByOrNull { it.count(::isWorkHours) }?.takeIf { it.any(::isWorkHours) }
        return clusters.map {
            val c = centre(it)
            PassiveCluster(c.lat, c.lng, RADIUS, when {
                it === home -> LocationType.HOME
                it === work -> LocationType.WORK
                else -> LocationType.VENUE
            })
        }
    }

    fun saveRegions(context: Context, regions: List<PassiveCluster>) {
        prefs(context).edit().putString("regions", Fson.toJson(regions)).apply()
    }

    fun findClusterForLocation(context: Context, location: FoursquareLocation): PassiveCluster? =
            Fson.fromJson(prefs(context).getString("regions", null), object : TypeToken<List<PassiveCluster>>() {})
                    ?.firstOrNull { DistanceUtils.distanceBetween(FoursquareLocation(it.lat, it.lng), location) <= it.radius }

    private fun prefs(context: Context) = context.getSharedPreferences("PilgrimSdkPrefs", Context.MODE_PRIVATE)

    private fun centre(points: List<FoursquareLocation>) =
            FoursquareLocation(points.sumOf { it.lat } / points.size, points.sumOf { it.lng } / points.size)

    /**
     * Calendar.getInstance uses the device's default time zone, so the hour depends on where the
     * code runs.
     */
    private fun calendar(location: FoursquareLocation) = Calendar.getInstance().apply { timeInMillis = location.time }

    private fun isNight(location: FoursquareLocation): Boolean =
            calendar(location).get(Calendar.HOUR_OF_DAY).let { it >= 20 || it < 7 }

    private fun isWorkHours(location: FoursquareLocation): Boolean = calendar(location).run {
        get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY && get(Calendar.HOUR_OF_DAY) in 9..16
    }
}
