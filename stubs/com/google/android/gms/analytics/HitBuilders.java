// Stand-in for Play services' HitBuilders (not served by a reachable registry): each builder makes
// the map of one hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder stores its hit type under "&t" and chained setters add fields to the same map;
 * build returns a copy of that map.
 */
public class HitBuilders {
    static class Builder {
        protected final Map<String, String> hit = new HashMap<>();

        Builder(String type) {
            hit.put("&t", type);
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder extends Builder {
        public EventBuilder() {
            super("event");
        }

        /** Category. */
        public EventBuilder a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** Action. */
        public EventBuilder b(String action) {
            hit.put("&ea", action);
            return this;
        }
    }

    public static class ScreenViewBuilder extends Builder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends Builder {
        public ExceptionBuilder() {
            super("exception");
        }

        /** Description. */
        public ExceptionBuilder a(String description) {
            hit.put("&exd", description);
            return this;
        }

        /** Fatal or not. */
        public ExceptionBuilder a(boolean fatal) {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }
    }
}
