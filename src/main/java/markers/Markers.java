/*
 * Keeps markers by name in insertion order; add creates and registers one, and addMarker also sets
 * its properties.
 */
package markers;

import java.util.EnumSet;
import java.util.LinkedHashMap;

import styles.StyleType;

// The markers of the book text, by name
public class Markers extends LinkedHashMap<String, Marker> {

    public Marker add(String name, StyleType type) {
        Marker marker = new Marker(name, type);
        // A repeated name replaces the earlier marker but keeps its original position.
        put(name, marker);
        return marker;
    }

    public void addMarker(String name, StyleType type, EnumSet<MarkerProperty> properties) {
        add(name, type).setProperties(properties);
    }

    public boolean hasMarker(String name) {
        return containsKey(name);
    }
}
