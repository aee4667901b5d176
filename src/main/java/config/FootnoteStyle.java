package config;

import util.EnumUtils;

// How the callers of footnotes (or cross references) are shown
public enum FootnoteStyle {
    DEFAULT("*"),          // the caller given in the text ("+" for a letter)
    ABC("a"),              // letters a to z, in turn
    CUSTOM_SYMBOL("*"),    // one symbol for every note
    CUSTOM_SEQUENCE("a");  // a sequence of callers of the app's own

    private final String symbol;

    FootnoteStyle(String symbol) {
        this.symbol = symbol;
    }

    // The caller used when no symbol of its own is set
    public String getSymbol() {
        return symbol;
    }

    // The style named by value ("custom-symbol"), or DEFAULT
    public static FootnoteStyle fromString(String value) {
        FootnoteStyle style = EnumUtils.fromString(values(), value);
        return style != null ? style : DEFAULT;
    }
}
