/*
 * Filled by Gson like its base class; a missing stillAtVenue reads as false and a missing
 * pilgrimVisitId as null.
 */
package com.ixtaren.internal.network.response;

/** Answer to a visit add (departure): whether the device is still at the visit's venue. */
public class PilgrimVisitResponse extends BasePilgrimResponse {
    private boolean stillAtVenue;
    private String pilgrimVisitId;

    public boolean isStillAtVenue() {
        return stillAtVenue;
    }

    public String getPilgrimVisitId() {
        return pilgrimVisitId;
    }
}
