package css;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// A CSS rule's properties, by name, in the order they were set
public class CssRule {
    private final Map<String, String> properties = new LinkedHashMap<>();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    // All the properties, in order (read only)
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

}
