/*
 * Collects EntryItem objects built from a text id, an icon id and a color.
 */
package ui.settings;

import java.util.ArrayList;

public class EntryList extends ArrayList {

    public void addEntry(int textId, int iconId, String color) {
        this.add(new EntryItem(textId, iconId, color));
    }

}
