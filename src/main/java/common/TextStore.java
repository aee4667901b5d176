/*
 * Maps keys to text entries; setText wraps each text in a new entry and getText unwraps it.
 */
package common;

import java.util.HashMap;

// Texts by key, such as a collection's copyright text
public class TextStore extends HashMap<String, TextEntry> {

    public TextEntry getEntry(String key) {
        return get(key);
    }

    /**
     * Returns null both for a missing key and for an entry whose text is null.
     */
    public String getText(String key) {
        TextEntry entry = get(key);
        return entry != null ? entry.getText() : null;
    }

    /**
     * Replaces any entry already stored under the key.
     */
    public void setText(String key, String text) {
        TextEntry entry = new TextEntry();
        entry.setText(text);
        put(key, entry);
    }

    public void removeText(String key) {
        remove(key);
    }
}
