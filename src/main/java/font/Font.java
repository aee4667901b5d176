package font;

// A font family of the app
public class Font {

    private final String family;
    // Its file in the app's fonts folder, or null when the app does not ship it
    private final String file;

    public Font(String family, String file) {
        this.family = family;
        this.file = file;
    }

    public String getFamily() {
        return family;
    }

    public String getFile() {
        return file;
    }
}
