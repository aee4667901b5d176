package styles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// Style rules in the order they were read
public class StyleSheet extends ArrayList<StyleRule> {

    public StyleSheet() {
    }

    // A copy of the sheet, with copies of its rules
    public StyleSheet(StyleSheet other) {
        if (other != null) {
            for (StyleRule rule : other) {
                add(new StyleRule(rule));
            }
        }
    }

    // The rule of the selector, or null
    public StyleRule getStyle(String selector) {
        for (StyleRule rule : this) {
            if (rule.getSelector().equals(selector)) {
                return rule;
            }
        }
        return null;
    }

    public StyleRule getRule(String selector) {
        return getStyle(selector);
    }

    public StyleRule findRule(String selector) {
        return getStyle(selector);
    }

    public StyleRule get(String selector) {
        return getStyle(selector);
    }

    public void removeRule(String selector) {
        removeIf(rule -> rule.getSelector().equals(selector));
    }

    // Turns the rules around for the other text direction: left and right swap sides
    public void mirror() {
        for (StyleRule rule : this) {
            Map<String, String> mirrored = new LinkedHashMap<>();
            for (Map.Entry<String, String> property : rule.getProperties().entrySet()) {
                mirrored.put(mirrorName(property.getKey()), mirrorValue(property.getKey(), property.getValue()));
            }
            for (String name : new ArrayList<>(rule.getProperties().keySet())) {
                rule.removeProperty(name);
            }
            for (Map.Entry<String, String> property : mirrored.entrySet()) {
                rule.setProperty(property.getKey(), property.getValue());
            }
        }
    }

    // A new rule with the properties of base, then of book, then of chapter (either may be null)
    public static StyleRule merge(StyleRule base, StyleRule book, StyleRule chapter) {
        StyleRule merged = new StyleRule(base);
        merged.copyProperties(book);
        merged.copyProperties(chapter);
        return merged;
    }

    // A new rule with the properties of book, then of chapter; one of them may be null
    public static StyleRule combine(StyleRule book, StyleRule chapter) {
        if (book == null) {
            return new StyleRule(chapter);
        }
        StyleRule combined = new StyleRule(book);
        combined.copyProperties(chapter);
        return combined;
    }

    // margin-left ↔ margin-right, left ↔ right
    private static String mirrorName(String name) {
        if (name.equals("left") || name.startsWith("left-") || name.contains("-left")) {
            return name.replace("left", "right");
        }
        if (name.equals("right") || name.startsWith("right-") || name.contains("-right")) {
            return name.replace("right", "left");
        }
        return name;
    }

    private static String mirrorValue(String name, String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        switch (name) {
            case "direction":
                return trimmed.equalsIgnoreCase("rtl") ? "ltr" : trimmed.equalsIgnoreCase("ltr") ? "rtl" : value;
            case "text-align":
            case "float":
            case "clear":
                return trimmed.equalsIgnoreCase("left") ? "right" : trimmed.equalsIgnoreCase("right") ? "left" : value;
            case "margin":
            case "padding":
            case "border-width":
            case "border-style":
            case "border-color":
                // top right bottom left: right and left swap
                String[] sides = trimmed.split("\\s+");
                return sides.length == 4 ? sides[0] + " " + sides[3] + " " + sides[2] + " " + sides[1] : value;
            default:
                return value;
        }
    }
}
