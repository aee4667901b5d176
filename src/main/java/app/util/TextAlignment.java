package app.util;

import util.EnumUtils;

// How text lines up across the page
public enum TextAlignment {
    DEFAULT,    // the way of the text's direction
    LEFT,
    RIGHT,
    CENTER,
    JUSTIFY;

    // The alignment named by value ("justify"), or DEFAULT
    public static TextAlignment fromString(String value) {
        TextAlignment alignment = EnumUtils.fromString(values(), value);
        return alignment != null ? alignment : DEFAULT;
    }
}
