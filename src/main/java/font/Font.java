package font;

// A font family of the app
public class Font {

    private final String family;

    public Font(String family) {
        this.family = family;
    }

    public String getFamily() {
        return family;
    }
}
