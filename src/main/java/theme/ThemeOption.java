package theme;

// A colour theme the reader can choose, such as "Dark"
public class ThemeOption {

    private final String name;

    public ThemeOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
