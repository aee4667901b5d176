/*
 * Lists three layout modes, read from text by the enum helper.
 */
package layouts;

import util.EnumUtils;

public enum LayoutMode {
    SINGLE_PANE,
    TWO_PANE,
    VERSE_BY_VERSE;

    public static LayoutMode fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
