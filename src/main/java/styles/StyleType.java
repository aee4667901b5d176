/*
 * Kinds of style rule; fromString turns any value it cannot match into OTHER.
 */
package styles;

import util.EnumUtils;

public enum StyleType {
    CHARACTER_STYLE,
    PARAGRAPH_STYLE,
    OTHER;

    public static StyleType fromString(String value) {
        StyleType type = EnumUtils.fromString(values(), value);
        return type != null ? type : OTHER;
    }
}
