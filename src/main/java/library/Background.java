package library;

import util.EnumUtils;

// How a chapter's background audio plays
public enum Background {
    NONE,
    LOOP,
    ONCE;

    public static Background fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
