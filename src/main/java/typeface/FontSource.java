package typeface;

import font.FontFace;
import font.FontFaceList;

import theme.ThemeContext;

// The fonts a page can use: writes font-family values so that they name them; and the app's colours in the page's theme
public class FontSource {

    private static final String[] GENERIC_FAMILIES = {
            "serif", "sans-serif", "monospace", "cursive", "fantasy", "system-ui", "inherit", "initial"
    };

    private final FontFaceList faces;
    private final ThemeContext theme;

    public FontSource(FontFaceList faces) {
        this(faces, new ThemeContext(null, null));
    }

    public FontSource(FontFaceList faces, ThemeContext theme) {
        this.faces = faces != null ? faces : new FontFaceList();
        this.theme = theme;
    }

    // The app's colour of the name ("PlanItemTouchColor") in the page's theme (the caller names the theme the source is made in)
    public String getColor(String name, String theme) {
        return this.theme.getOrDefault(name, null);
    }

    // The page's colour theme
    public ThemeContext getTheme() {
        return theme;
    }

    public boolean isEmpty() {
        return faces.isEmpty();
    }

    // A font-family value as CSS: each family quoted, except the generic ones
    public String getFamily(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String part : value.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(", ");
            }
            if (isGeneric(name) || name.startsWith("'") || name.startsWith("\"")) {
                result.append(name);
            } else {
                result.append('\'').append(name).append('\'');
            }
        }
        return result.toString();
    }

    private static boolean isGeneric(String name) {
        for (String generic : GENERIC_FAMILIES) {
            if (generic.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
