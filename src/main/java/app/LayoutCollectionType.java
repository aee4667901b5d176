package app;

import util.EnumUtils;

// The part a collection plays in a layout
public enum LayoutCollectionType {
    MAIN,
    SECONDARY;

    public static LayoutCollectionType fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
