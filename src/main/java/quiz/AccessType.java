/*
 * Maps each access mode to its string value and back; fromValue looks the string up in a table
 * built once when the enum loads, giving null for a null or unrecognised string.
 */
package quiz;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AccessType {

    DEFAULT("default"),
    AFTER("after"),
    CODE("code");

    private static final Map BY_VALUE;

    static {
        BY_VALUE = new HashMap();
        for (AccessType type : EnumSet.allOf(AccessType.class)) {
            BY_VALUE.put(type.getValue(), type);
        }
    }

    private final String value;

    AccessType(String value) {
        this.value = value;
    }

    public static AccessType fromValue(String value) {
        return value != null ? (AccessType) BY_VALUE.get(value) : null;
    }

    public String getValue() {
        return value;
    }
}
