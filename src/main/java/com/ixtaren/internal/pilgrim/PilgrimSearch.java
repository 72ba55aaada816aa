/*
 * Holds a search response once it has been deserialized: the visit id, the top venue and
 * alternatives, segments, a sleep value, and optional notification and engine configuration with a
 * checksum. Nothing in this class assigns the fields, so each getter returns whatever the response
 * carried, or null where it was absent. locationType and confidence are kept as raw strings and
 * are only exposed through methods that convert them to enums.
 */
package com.ixtaren.internal.pilgrim;

import com.ixtaren.internal.api.types.NotificationConfig;
import com.ixtaren.internal.api.types.PilgrimConfig;
import com.ixtaren.internal.network.response.BasePilgrimResponse;
import com.ixtaren.pilgrim.Confidence;
import com.ixtaren.pilgrim.LocationType;
import com.ixtaren.pilgrim.Venue;

import java.util.List;

/** Answer to a pilgrim search: the visit at a stop and any configuration the server sends along. */
public class PilgrimSearch extends BasePilgrimResponse {
    private String pilgrimVisitId;
    private Venue topVenue;
    private List<Venue> otherPossibleVenues;
    private String locationType;
    private String confidence;
    private List<String> segments;
    private long sleep;
    private NotificationConfig notificationConfig;
    private String notificationConfigChecksum;
    private PilgrimConfig pilgrimConfig;

    public String getPilgrimVisitId() {
        return pilgrimVisitId;
    }

    public Venue getTopVenue() {
        return topVenue;
    }

    public List<Venue> getOtherPossibleVenues() {
        return otherPossibleVenues;
    }

    public List<String> getSegments() {
        return segments;
    }

    public long getSleep() {
        return sleep;
    }

    public NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    public String getNotificationConfigChecksum() {
        return notificationConfigChecksum;
    }

    public PilgrimConfig getPilgrimConfig() {
        return pilgrimConfig;
    }

    /**
     * Enum.valueOf throws on null and on any name that isn't a LocationType constant, so an absent
     * value and an unrecognised one both come back as UNKNOWN.
     */
    public LocationType locationType() {
        try {
            return LocationType.valueOf(locationType);
        } catch (Exception e) {
            return LocationType.UNKNOWN;
        }
    }

    /**
     * Uses the same fallback as locationType(): a missing or unknown confidence string yields NONE
     * rather than an exception.
     */
    public Confidence confidence() {
        try {
            return Confidence.valueOf(confidence);
        } catch (Exception e) {
            return Confidence.NONE;
        }
    }
}
