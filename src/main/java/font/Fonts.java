package font;

import java.util.ArrayList;

// The app's fonts; the first is the default
public class Fonts extends ArrayList<Font> {

    public Font getDefaultFont() {
        return isEmpty() ? null : get(0);
    }
}
