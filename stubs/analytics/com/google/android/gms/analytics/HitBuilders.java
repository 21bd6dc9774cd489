/* Stand-in for Google Analytics' HitBuilders: an event is a map. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder extends HashMap<String, String> {
        public EventBuilder setCategory(String category) {
            put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            put("value", Long.toString(value));
            return this;
        }

        /**
         * Returns the builder itself, not a copy, whereas the library's build() returns a separate
         * map.
         */
        public Map<String, String> build() {
            return this;
        }
    }
}
