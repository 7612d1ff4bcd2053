/*
 * Stand-in for the Google Analytics v3 SDK class of this name, which no registry serves: it builds
 * the field map of an event hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> fields = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.fields.put("hitType", "event");
        builder.fields.put("eventCategory", category);
        builder.fields.put("eventAction", action);
        builder.fields.put("eventLabel", label);
        builder.fields.put("eventValue", value == null ? null : value.toString());
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<>(fields);
    }
}
