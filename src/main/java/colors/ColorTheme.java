package colors;

import java.util.HashMap;
import java.util.Map;

// Colour values by name, such as "background": "#FFFFFF"; a colour theme ("Dark") may give a colour another value
public class ColorTheme extends HashMap<String, String> {

    private final Map<String, Map<String, String>> themes = new HashMap<>();

    // The colour's value in the theme (null: in every theme)
    public void put(String name, String theme, String value) {
        if (theme == null) {
            put(name, value);
        } else {
            themes.computeIfAbsent(theme, key -> new HashMap<>()).put(name, value);
        }
    }

    // The colour's value in the theme, else its value in every theme; null for none
    public String getValue(String name, String theme) {
        Map<String, String> colors = themes.get(theme);
        return colors != null && colors.containsKey(name) ? colors.get(name) : get(name);
    }
}
