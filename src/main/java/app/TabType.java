package app;

import common.TextMap;

// A kind of tab a book can be shown in, with its title and names by language
public class TabType {

    private final String id;
    private final TextMap titles = new TextMap();
    private final TextMap names = new TextMap();
    private TabStyle style = TabStyle.TEXT;

    public TabType(String id) {
        this.id = id;
    }

    public TextMap getTitles() {
        return titles;
    }

    public TextMap getNames() {
        return names;
    }

    public void setStyle(TabStyle style) {
        this.style = style;
    }
}
