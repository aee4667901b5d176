/*
 * How verse numbers appear: raised, in the line, or hidden.
 */
package app;

import util.EnumUtils;

public enum VerseNumberStyle {
    SUPERSCRIPT,
    INLINE,
    HIDDEN;

    public static VerseNumberStyle fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
