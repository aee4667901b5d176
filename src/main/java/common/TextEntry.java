/*
 * Wraps one mutable text value that stays null until setText is called.
 */
package common;

public class TextEntry {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
