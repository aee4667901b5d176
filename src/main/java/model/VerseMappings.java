package model;

import java.util.LinkedHashMap;
import java.util.Map;

// Verses of a book that stand at another reference than in the standard versification: from -> to
public class VerseMappings extends LinkedHashMap<String, String> {

    public void add(String from, String to) {
        put(from, to);
    }

    // The reference in the standard versification of a verse of this book, or null when it is not mapped
    public BookLocator mapFrom(BookLocator verse) {
        return map(verse, true);
    }

    // The verse of this book at a reference of the standard versification, or null when it is not mapped
    public BookLocator mapTo(BookLocator verse) {
        return map(verse, false);
    }

    private BookLocator map(BookLocator verse, boolean forward) {
        String key = verse.getChapter() + ":" + verse.getVerse();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (key.equals(forward ? entry.getKey() : entry.getValue())) {
                return new BookLocator(verse.getBookId() + " " + (forward ? entry.getValue() : entry.getKey()));
            }
        }
        return null;
    }
}
