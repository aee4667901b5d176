package util;

import java.util.Locale;

public class EnumUtils {

    // The constant named by value, written in lower case with hyphens ("single-pane" for SINGLE_PANE), or null
    public static <E extends Enum<E>> E fromString(E[] values, String value) {
        for (E constant : values) {
            if (constant.name().replace('_', '-').equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }

    // The constant as fromString reads it: in lower case with hyphens ("single-pane" for SINGLE_PANE)
    public static String toString(Enum<?> constant) {
        return constant.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
