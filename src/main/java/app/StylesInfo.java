/*
 * A plain holder of text-appearance values, with setters and a few getters; nothing here reads or
 * copies a parent's values, so whoever reads it checks isInherited and falls back to the
 * collection.
 */
package app;

import common.TextDirection;

import styles.StyleSheet;

import util.NumeralSystem;

// How a collection's or a book's text looks; a book's is inherited from its collection until it sets its own
public class StylesInfo {

    private final StyleSheet styleSheet = new StyleSheet();
    /**
     * Starts true, so a fresh instance counts as inherited until setInherited(false) marks it as
     * having its own values.
     */
    private boolean inherited = true;
    /**
     * Left to right is used when the definition gives no direction.
     */
    private TextDirection textDirection = TextDirection.LEFT_TO_RIGHT;
    private String fontFamily;
    private String keyboardId;
    private String languageCode;
    /**
     * Line height and text size stay 0 while unset; fontFamily, languageCode and the other
     * references start as null.
     */
    private int lineHeight;
    private int textSize;
    private NumeralSystem numeralSystem;
    private VerseNumberStyle verseNumberStyle;

    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    public boolean isInherited() {
        return inherited;
    }

    public TextDirection getTextDirection() {
        return textDirection;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    public void setTextDirection(TextDirection textDirection) {
        this.textDirection = textDirection;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setKeyboardId(String keyboardId) {
        this.keyboardId = keyboardId;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setNumeralSystem(NumeralSystem numeralSystem) {
        this.numeralSystem = numeralSystem;
    }

    public void setVerseNumberStyle(VerseNumberStyle verseNumberStyle) {
        this.verseNumberStyle = verseNumberStyle;
    }
}
