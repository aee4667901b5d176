package util;

// The digits that numbers are written in
public enum NumeralSystem {
    DEFAULT,
    ARABIC_INDIC,
    DEVANAGARI;

    public static NumeralSystem fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
