package colors;

import java.util.HashMap;

// Colour values by name, such as "background": "#FFFFFF"
public class ColorTheme extends HashMap<String, String> {
}
