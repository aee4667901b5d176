package app.view;

import util.EnumUtils;

// How verse numbers are marked in the text
public enum VerseMarkerType {
    DEFAULT,        // the number before the verse
    END_OF_AYAH;    // the number inside an end-of-ayah sign (U+06DD), as in Arabic script

    // The type named by value ("end-of-ayah"), or DEFAULT
    public static VerseMarkerType fromString(String value) {
        VerseMarkerType type = EnumUtils.fromString(values(), value);
        return type != null ? type : DEFAULT;
    }
}
