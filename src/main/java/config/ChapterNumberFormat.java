package config;

import util.EnumUtils;

// Where a chapter's number is shown
public enum ChapterNumberFormat {
    DEFAULT,        // in a paragraph of its own
    DROP_CAP,       // large, beside the first lines of the chapter
    TOP_OF_PAGE;    // above the chapter's text

    // The format named by value ("drop-cap"), or DEFAULT
    public static ChapterNumberFormat fromString(String value) {
        ChapterNumberFormat format = EnumUtils.fromString(values(), value);
        return format != null ? format : DEFAULT;
    }
}
