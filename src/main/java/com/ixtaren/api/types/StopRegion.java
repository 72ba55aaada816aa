/*
 * An immutable centre and radius; NextPing carries one as its optional stopRegion.
 */
package com.ixtaren.api.types;

/** A circle around a stop; leaving it means the user departed. */
public class StopRegion {
    private final double lat;
    private final double lng;
    private final double radius;

    /**
     * No range checks: any coordinates or radius, negative included, are stored as passed.
     */
    public StopRegion(double lat, double lng, double radius) {
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getRadius() {
        return radius;
    }
}
