package common;

// Reads text directions as the app definition and CSS write them
public class DirectionUtil {

    // The plain direction of a value such as "rtl", "RTL" or "right-to-left";
    // LEFT_TO_RIGHT (the CSS default) when the value says nothing else
    public static TextDirection parse(String value) {
        if (value == null) {
            return TextDirection.LEFT_TO_RIGHT;
        }
        String name = value.trim().toLowerCase();
        if (name.equals("rtl") || name.equals("right-to-left") || name.equals("right_to_left")) {
            return TextDirection.RIGHT_TO_LEFT;
        }
        return TextDirection.LEFT_TO_RIGHT;
    }
}
