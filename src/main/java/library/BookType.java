/*
 * Lists three kinds of book, parsed from text by the enum helper.
 */
package library;

import util.EnumUtils;

public enum BookType {
    DEFAULT,
    STORY,
    QUIZ;

    public static BookType fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
