package css;

// How CSS rules are written
public enum CssOutputMode {
    MULTI_LINE,     // one property a line
    SINGLE_LINE,    // a rule on one line
    CSS_VARS        // on one line, each value through a CSS variable the app can change
}
