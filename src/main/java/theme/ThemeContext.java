package theme;

import app.AppDefinition;

import colors.ColorTheme;

// The colour theme a page is shown in (such as "Normal" or "Dark"), its colours by name and the app's styles in them
public class ThemeContext {

    private final String name;
    private final ColorTheme colors;
    private final AppDefinition definition;

    // The theme of the app definition's main colours; with no definition, a theme of no colours and no styles
    public ThemeContext(String name, AppDefinition definition) {
        this.name = name;
        this.definition = definition;
        ColorTheme colors = definition != null ? definition.getMainColorTheme() : null;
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

    // A property of one of the app definition's styles in the theme's colours; null when not set
    public String getStyleValue(String selector, String property) {
        return definition != null ? resolve(definition.getStyleProperty(selector, property)) : null;
    }
}
