package ui.settings;

// A row of the text-appearance popup: its text, and the name of its text's colour in the app's colours
public class SettingItem {

    private final String text;
    private final String color;

    public SettingItem(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
