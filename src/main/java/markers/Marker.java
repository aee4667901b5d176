package markers;

import java.util.EnumSet;

import styles.StyleType;

// A marker of the book text (such as \wj) and how it is styled
public class Marker {

    private final String name;
    private final StyleType type;
    private EnumSet<MarkerProperty> properties = EnumSet.noneOf(MarkerProperty.class);

    public Marker(String name, StyleType type) {
        this.name = name;
        this.type = type;
    }

    public void setProperties(EnumSet<MarkerProperty> properties) {
        this.properties = properties;
    }
}
