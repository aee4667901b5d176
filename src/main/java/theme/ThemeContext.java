package theme;

import colors.ColorTheme;

// The colour theme a page is shown in (such as "Normal" or "Dark") and its colours by name
public class ThemeContext {

    private final String name;
    private final ColorTheme colors;

    public ThemeContext(String name, ColorTheme colors) {
        this.name = name;
        this.colors = colors != null ? colors : new ColorTheme();
    }

    public String getName() {
        return name;
    }

    // A style value with a theme colour's name replaced by the colour
    public String resolve(String value) {
        String color = value != null ? colors.getValue(value.trim(), name) : null;
        return color != null ? color : value;
    }

    // The theme's colour of that name, or the fallback
    public String getOrDefault(String name, String fallback) {
        String color = colors.getValue(name, this.name);
        return color != null ? color : fallback;
    }
}
