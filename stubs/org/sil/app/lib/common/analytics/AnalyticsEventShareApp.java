package org.sil.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the maker's analytics event sent when the reader shares the app: its name and attributes.
 */
public class AnalyticsEventShareApp {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public AnalyticsEventShareApp withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public String getName() {
        return "share-app";
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
