package ui.settings;

// A row of the popup given by ids: the string of its text and its icon, with the name of its text's colour
public class EntryItem extends SettingItem {

    private final int textId;
    private final int iconId;

    public EntryItem(int textId, int iconId, String color) {
        super(null, color);
        this.textId = textId;
        this.iconId = iconId;
    }
}
