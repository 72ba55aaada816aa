/*
 * A record of one SDK event: timestamp, level, message and captured exceptions. Events are
 * assembled with Builder and stored by PilgrimEventsTable as JSON rows keyed on the timestamp.
 * They are read back through Gson, which fills the private fields directly.
 */
package com.ixtaren.api.types.events;

import com.ixtaren.api.PilgrimException;

import java.util.List;

/** An SDK event (usually an error) stored and later reported to the server. */
public class PilgrimEvent {
    /**
     * This value also becomes the row's time column in PilgrimEventsTable, so expiry, trimming and
     * deletion all go by it.
     */
    private long timestamp;
    private EventLevel level;
    private String message;
    private List<PilgrimException> pilgrimExceptions;

    public long getTimestamp() {
        return timestamp;
    }

    public EventLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public List<PilgrimException> getPilgrimExceptions() {
        return pilgrimExceptions;
    }

    /**
     * A null level counts as not fatal.
     */
    public boolean isFatal() {
        return level == EventLevel.ERROR;
    }

    /**
     * Every setter writes into the single instance created with the builder. build therefore
     * returns that same object each time, and later setter calls still change it. Fields left
     * unset stay 0 or null.
     */
    public static class Builder {
        private final PilgrimEvent event = new PilgrimEvent();

        public Builder timestamp(long timestamp) {
            event.timestamp = timestamp;
            return this;
        }

        public Builder level(EventLevel level) {
            event.level = level;
            return this;
        }

        public Builder message(String message) {
            event.message = message;
            return this;
        }

        public Builder pilgrimExceptions(List<PilgrimException> pilgrimExceptions) {
            event.pilgrimExceptions = pilgrimExceptions;
            return this;
        }

        public PilgrimEvent build() {
            return event;
        }
    }
}
