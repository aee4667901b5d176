package common;

public enum TextDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT;

    public static TextDirection fromString(String value) {
        return "rtl".equalsIgnoreCase(value) ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
    }
}
