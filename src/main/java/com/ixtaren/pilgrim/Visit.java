/*
 * Holds one visit's data and persists the current visit as JSON in private SharedPreferences.
 * saveCurrentVisit, getCurrentVisit and clearVisit all use the same file and key. Most fields are
 * fixed at construction. The server id and user states change through updateVisitWithResponse, and
 * departure, state provider and the arrival-trigger flag change through setters.
 */
package com.ixtaren.pilgrim;

import android.content.Context;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.internal.api.Fson;
import com.ixtaren.internal.api.types.StopDetectionAlgorithm;
import com.ixtaren.internal.network.response.PilgrimVisitResponse;

import java.util.List;

/**
 * A stop at a place. The current visit is persisted as JSON; departure 0 means the user has not left.
 */
public class Visit {
    /**
     * The file and key shared by save, get and clear; changing either leaves visits saved earlier
     * unread.
     */
    private static final String PREFS = "PilgrimSdkPrefs";
    private static final String KEY_CURRENT_VISIT = "current_visit";

    /**
     * Not final because updateVisitWithResponse may replace it.
     */
    private String pilgrimVisitId;
    private final Venue venue;
    private final LocationType type;
    private final long arrival;
    private long departure;
    private final Confidence confidence;
    private final FoursquareLocation location;
    private final String wifi;
    private final List<Venue> otherPossibleVenues;
    private final StopDetectionAlgorithm algorithm;
    private final List<String> segments;
    /**
     * Replaced by setUserStates or by a server response.
     */
    private List<String> userStates;
    private String stateProvider;
    private boolean sentArrivalTrigger;

    /**
     * Departure is not a parameter and stays 0, so a fresh visit is an arrival; sentArrivalTrigger
     * starts false.
     */
    public Visit(String pilgrimVisitId, Venue venue, LocationType type, long arrival, Confidence confidence,
                 FoursquareLocation location, String wifi, List<Venue> otherPossibleVenues,
                 StopDetectionAlgorithm algorithm, List<String> segments, List<String> userStates,
                 String stateProvider) {
        this.pilgrimVisitId = pilgrimVisitId;
        this.venue = venue;
        this.type = type;
        this.arrival = arrival;
        this.confidence = confidence;
        this.location = location;
        this.wifi = wifi;
        this.otherPossibleVenues = otherPossibleVenues;
        this.algorithm = algorithm;
        this.segments = segments;
        this.userStates = userStates;
        this.stateProvider = stateProvider;
    }

    public String getPilgrimVisitId() {
        return pilgrimVisitId;
    }

    public Venue getVenue() {
        return venue;
    }

    public LocationType getType() {
        return type;
    }

    public long getArrival() {
        return arrival;
    }

    public long getDeparture() {
        return departure;
    }

    public void setDeparture(long departure) {
        this.departure = departure;
    }

    /**
     * For example, after setDeparture(now) this returns false, and setting 0 again makes the visit
     * an arrival once more.
     */
    public boolean isArrival() {
        return departure == 0;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public FoursquareLocation getLocation() {
        return location;
    }

    public String getWifi() {
        return wifi;
    }

    public List<Venue> getOtherPossibleVenues() {
        return otherPossibleVenues;
    }

    public List<String> getSegments() {
        return segments;
    }

    public List<String> getUserStates() {
        return userStates;
    }

    public void setUserStates(List<String> userStates) {
        this.userStates = userStates;
    }

    public String getStateProvider() {
        return stateProvider;
    }

    public void setStateProvider(String stateProvider) {
        this.stateProvider = stateProvider;
    }

    /** Lets Kotlin callers write {@code visit.sentArrivalTrigger = ...}. */
    public boolean getSentArrivalTrigger() {
        return sentArrivalTrigger;
    }

    public void setSentArrivalTrigger(boolean sentArrivalTrigger) {
        this.sentArrivalTrigger = sentArrivalTrigger;
    }

    /**
     * Takes only non-null values from the response, so a response without an id or states keeps
     * the current ones and cannot clear them.
     */
    public void updateVisitWithResponse(PilgrimVisitResponse response) {
        if (response.getPilgrimVisitId() != null) {
            pilgrimVisitId = response.getPilgrimVisitId();
        }
        if (response.getUserStates() != null) {
            userStates = response.getUserStates();
        }
    }

    public static void saveCurrentVisit(Context context, Visit visit) {
        // Serializes the whole visit and replaces any saved one. apply writes in the background,
        // but a read through the same preferences sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_CURRENT_VISIT, Fson.toJson(visit)).apply();
    }

    public static Visit getCurrentVisit(Context context) {
        // The stored text, or null when nothing is saved, goes to Fson.fromJson;
        // PilgrimSdk.debugInfo treats a null result as no current visit.
        return Fson.fromJson(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CURRENT_VISIT, null), Visit.class);
    }

    public static void clearVisit(Context context) {
        // Removes only the visit key and leaves the other entries in the preferences file.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CURRENT_VISIT).apply();
    }
}
