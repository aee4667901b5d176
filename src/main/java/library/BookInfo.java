/*
 * Builds two lookup tables once, at class load, from a fixed list of 66 entries: the chapter count
 * and the position of each book id.
 */
package library;

import java.util.HashMap;
import java.util.Map;

// The books of the Bible, by their standard three-letter ids, with their chapter counts
public class BookInfo {

    /**
     * Each entry is a three-character id, a space, then the chapter count; the parsing below
     * relies on that layout.
     */
    private static final String[] BOOKS = {
        "GEN 50", "EXO 40", "LEV 27", "NUM 36", "DEU 34", "JOS 24", "JDG 21", "RUT 4", "1SA 31", "2SA 24",
        "1KI 22", "2KI 25", "1CH 29", "2CH 36", "EZR 10", "NEH 13", "EST 10", "JOB 42", "PSA 150", "PRO 31",
        "ECC 12", "SNG 8", "ISA 66", "JER 52", "LAM 5", "EZK 48", "DAN 12", "HOS 14", "JOL 3", "AMO 9",
        "OBA 1", "JON 4", "MIC 7", "NAM 3", "HAB 3", "ZEP 3", "HAG 2", "ZEC 14", "MAL 4",
        "MAT 28", "MRK 16", "LUK 24", "JHN 21", "ACT 28", "ROM 16", "1CO 16", "2CO 13", "GAL 6", "EPH 6",
        "PHP 4", "COL 4", "1TH 5", "2TH 3", "1TI 6", "2TI 4", "TIT 3", "PHM 1", "HEB 13", "JAS 5",
        "1PE 5", "2PE 3", "1JN 5", "2JN 1", "3JN 1", "JUD 1", "REV 22"
    };

    private static final Map<String, Integer> CHAPTER_COUNTS = new HashMap<>();
    private static final Map<String, Integer> BOOK_NUMBERS = new HashMap<>();

    static {
        for (String book : BOOKS) {
            // substring(4) reads from after the space, so "PSA 150" gives 150.
            CHAPTER_COUNTS.put(book.substring(0, 3), Integer.parseInt(book.substring(4)));
            // The map's size before the put numbers the books in list order: GEN gets 1, MAL 39,
            // MAT 40.
            BOOK_NUMBERS.put(book.substring(0, 3), BOOK_NUMBERS.size() + 1);
        }
    }

    public static boolean isKnownBook(String id) {
        // Case-sensitive, unlike getBookNumber, and a null id is simply not found.
        return CHAPTER_COUNTS.containsKey(id);
    }

    public static int getChapterCount(String id) {
        Integer count = CHAPTER_COUNTS.get(id);
        // Unknown or lower-case ids give 0.
        return count != null ? count : 0;
    }

    // The book's place in the Bible (GEN is 1), or 0 for another book
    public static int getBookNumber(String id) {
        // Upper-casing makes "gen" match GEN; null gives 0.
        Integer number = id != null ? BOOK_NUMBERS.get(id.toUpperCase()) : null;
        return number != null ? number : 0;
    }
}
