package display;

// Whether something (such as images or videos) is shown in the text
public enum VisibilityMode {
    NORMAL("normal"),
    HIDDEN("hidden");

    private final String key;

    VisibilityMode(String key) {
        this.key = key;
    }

    // The value of the mode in the settings
    public String getKey() {
        return key;
    }

    public String getValue() {
        return key;
    }

    // The mode of the setting's value, or NORMAL
    public static VisibilityMode fromKey(String key) {
        for (VisibilityMode mode : values()) {
            if (mode.key.equalsIgnoreCase(key)) {
                return mode;
            }
        }
        return NORMAL;
    }

    public static VisibilityMode fromString(String value) {
        return fromKey(value != null ? value.trim() : null);
    }
}
