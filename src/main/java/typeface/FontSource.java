package typeface;

import colors.ColorTheme;

import font.FontFace;
import font.FontFaceList;

// The fonts a page can use: writes font-family values so that they name them; and the app's colours
public class FontSource {

    private static final String[] GENERIC_FAMILIES = {
            "serif", "sans-serif", "monospace", "cursive", "fantasy", "system-ui", "inherit", "initial"
    };

    private final FontFaceList faces;
    private final ColorTheme colors;

    public FontSource(FontFaceList faces) {
        this(faces, new ColorTheme());
    }

    public FontSource(FontFaceList faces, ColorTheme colors) {
        this.faces = faces != null ? faces : new FontFaceList();
        this.colors = colors;
    }

    // The app's colour of the name ("PlanItemTouchColor"); the app has one set of colours for every theme
    public String getColor(String name, String theme) {
        return colors.get(name);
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
