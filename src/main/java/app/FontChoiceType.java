package app;

import util.EnumUtils;

// Which fonts the reader may choose from
public enum FontChoiceType {
    NONE,
    LIST,
    ALL;

    public static FontChoiceType fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
