/*
 * How a tab is labelled: text, icon or both.
 */
package app;

import util.EnumUtils;

public enum TabStyle {
    TEXT,
    ICON,
    TEXT_AND_ICON;

    public static TabStyle fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
