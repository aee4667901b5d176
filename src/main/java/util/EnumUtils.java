package util;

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
}
