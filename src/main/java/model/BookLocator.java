package model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A reference to a book of the Bible, a chapter (or a range of chapters) and verses, optionally in another
// collection (module). The book id is the id of a Chapter (e.g. "JHN"): this model calls the books of a
// collection chapters. Reference texts read: "JHN 3:16", "JHN 3:16-18", "JHN 3:16,18", "JHN 3:16-4:2",
// "JHN 3-4", "JHN 3", link ids "JHN.3.16" and "C01.JHN.3.16", "C01/JHN 3:16" (C01 = module) and "3:16" (no book)
public class BookLocator {

    /**
     * Text with no book: digits, then optionally ':', '.' or '-' and anything, e.g. "3:16",
     * "3.16", "3-4".
     */
    private static final Pattern NUMBERS_ONLY = Pattern.compile("\\d+(?:[:.\\-].*)?");
    /**
     * "16-4:2" gives verses "16", end chapter 4 and end verse "2". The lazy first group splits at
     * the first "-N:".
     */
    private static final Pattern CROSS_CHAPTER_END = Pattern.compile("(.*?)-\\s*(\\d+)\\s*:\\s*(\\S+)");
    /**
     * The last run of digits, e.g. 20 in "16, 20a".
     */
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)\\D*$");

    private String moduleId = "";
    private String bookId = "";
    private int chapter;
    private int endChapter;
    private String verses = "";
    private String endVerse = "";

    // Reads a reference text (see above); text that is no reference gives an invalid locator
    public BookLocator(String text) {
        // Null or empty text leaves the book id empty and the chapter 0, so the locator is
        // invalid.
        String ref = (text != null) ? normalizeDashes(text.trim()) : "";

        // A slash at the very start is not read as a module separator.
        int slash = ref.indexOf('/');
        if (slash > 0) {
            moduleId = ref.substring(0, slash).trim();
            ref = ref.substring(slash + 1).trim();
        }

        // A dotted id whose second part is no number starts with the module: C01.JHN.3.16
        String[] parts = ref.split("\\.");
        // "JHN.3.16" has a number second and keeps no module. "C01.JHN.3.16" gives module "C01"
        // and reads on from "JHN.3.16".
        if (ref.indexOf(' ') < 0 && parts.length >= 3 && !isNumber(parts[1])) {
            moduleId = parts[0];
            ref = ref.substring(parts[0].length() + 1);
        }

        String numbers;
        if (NUMBERS_ONLY.matcher(ref).matches()) {
            numbers = ref;
        } else {
            // The book id ends at the first space or dot. Text with neither is all book id,
            // chapter 0, so the locator is invalid.
            int split = firstIndexOf(ref, ' ', '.');
            bookId = (split < 0) ? ref : ref.substring(0, split);
            numbers = (split < 0) ? "" : ref.substring(split + 1).trim();
        }
        // Dots read as colons: "3.16" is read as "3:16".
        readNumbers(numbers.replace('.', ':'));
    }

    public BookLocator(String bookId, int chapter, String verses) {
        this.bookId = (bookId != null) ? bookId : "";
        this.chapter = chapter;
        setVerses(verses);
    }

    // The chapter as text, e.g. "3" as matched in a reference
    public BookLocator(String bookId, String chapter, String verses) {
        // Only the leading digits count: "3a" is 3, and null or "" is 0.
        this(bookId, leadingNumber(chapter), verses);
    }

    // The whole chapter of a book in the module (collection) with this id
    public BookLocator(String moduleId, String bookId, int chapter) {
        this(bookId, chapter, "");
        this.moduleId = (moduleId != null) ? moduleId : "";
    }

    // A reference needs a book and a chapter
    public boolean isValid() {
        return !bookId.isEmpty() && chapter > 0;
    }

    public String getModuleId() {
        return moduleId;
    }

    // True if the reference names the module it is in
    public boolean isCrossModule() {
        return !moduleId.isEmpty();
    }

    public String getBookId() {
        return bookId;
    }

    public String getBook() {
        return bookId;
    }

    public String getBookCode() {
        return bookId;
    }

    // The id of the Chapter (the book of the Bible) referred to
    public String getChapterId() {
        return bookId;
    }

    public boolean hasChapterId() {
        return !bookId.isEmpty();
    }

    // The verse after which what belongs to the reference is written (RenderContext.getBookNumber()): its last verse,
    // -1 for whole chapters
    public int getBookNumber() {
        // "16-18" gives 18, "16" gives 16.
        return hasVerses() ? getEnd() : -1;
    }

    public int getChapter() {
        return chapter;
    }

    public int getChapterNumber() {
        return chapter;
    }

    public int getParagraphId() {
        return chapter;
    }

    // The last chapter of the reference (the first chapter if there is no chapter range)
    public int getEndChapter() {
        // An end chapter not above the first is ignored: "JHN 3-2" is chapter 3 alone.
        return (endChapter > chapter) ? endChapter : chapter;
    }

    public int getLastChapter() {
        return getEndChapter();
    }

    public boolean hasChapterRange() {
        return endChapter > chapter;
    }

    public boolean spansChapters() {
        return hasChapterRange();
    }

    public boolean containsChapter(int number) {
        return number >= chapter && number <= getEndChapter();
    }

    // The verses as given, e.g. "16-18" or "16, 20"; "" for the whole chapter
    public String getVerses() {
        return verses;
    }

    public String getVerseLabel() {
        return verses;
    }

    // The first verse, e.g. "16" of "16-18"
    public String getVerse() {
        int end = firstIndexOf(verses, '-', ',');
        return ((end < 0) ? verses : verses.substring(0, end)).trim();
    }

    public boolean hasVerse() {
        return !verses.isEmpty();
    }

    public boolean hasVerses() {
        return !verses.isEmpty();
    }

    public int getVerseNumber() {
        return leadingNumber(verses);
    }

    public int getStartVerse() {
        return leadingNumber(verses);
    }

    // The last verse: the end verse in the last chapter, else the last verse of a range or list; 0 for a single verse
    public int getEndVerse() {
        if (!endVerse.isEmpty()) {
            return leadingNumber(endVerse);
        }
        // A list counts like a range: "16,18,20" gives 20.
        if (firstIndexOf(verses, '-', ',') >= 0) {
            Matcher m = LAST_NUMBER.matcher(verses);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return 0;
    }

    // First and last verse of the selection
    public int getStart() {
        return getStartVerse();
    }

    public int getEnd() {
        int end = getEndVerse();
        return (end > 0) ? end : getStartVerse();
    }

    public void setBookId(String bookId) {
        this.bookId = (bookId != null) ? bookId : "";
    }

    public void setVerses(String verses) {
        this.verses = (verses != null) ? normalizeDashes(verses.trim()) : "";
    }

    public void setEndChapter(int endChapter) {
        this.endChapter = endChapter;
    }

    // The last chapter as text; null or "" for none
    public void setChapterEnd(String endChapter) {
        this.endChapter = leadingNumber(endChapter);
    }

    public void setEndVerse(String endVerse) {
        this.endVerse = (endVerse != null) ? endVerse.trim() : "";
    }

    // The reference text, which the String constructor reads back, e.g. "C01/JHN 3:16-4:2"
    @Override
    public String toString() {
        // An end verse without a chapter range is written after a hyphen, so setEndVerse("18") on
        // "JHN 3:16" gives "JHN 3:16-18".
        StringBuilder text = new StringBuilder();
        if (isCrossModule()) {
            text.append(moduleId).append('/');
        }
        text.append(bookId);
        if (chapter > 0) {
            if (!bookId.isEmpty()) {
                text.append(' ');
            }
            text.append(chapter);
            if (hasVerses()) {
                text.append(':').append(verses);
            }
            if (hasChapterRange()) {
                text.append('-').append(endChapter);
                if (!endVerse.isEmpty()) {
                    text.append(':').append(endVerse);
                }
            } else if (hasVerses() && !endVerse.isEmpty()) {
                text.append('-').append(endVerse);
            }
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Locators are equal when their texts match, so "JHN.3.16" equals "JHN 3:16", and "JHN
        // 3-2" equals "JHN 3".
        return (other instanceof BookLocator) && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    // Reads "3", "3-4", "3:16", "3:16-18", "3:16-4:2"
    private void readNumbers(String numbers) {
        int i = 0;
        while (i < numbers.length() && Character.isDigit(numbers.charAt(i))) {
            i++;
        }
        // No leading digits: the chapter stays 0 and the locator is invalid.
        if (i == 0) {
            return;
        }
        chapter = Integer.parseInt(numbers.substring(0, i));
        String rest = numbers.substring(i).trim();
        // Text after the chapter that starts with neither ':' nor '-' is ignored: "3 abc" is
        // chapter 3.
        if (rest.startsWith(":")) {
            String verseText = rest.substring(1).trim();
            Matcher m = CROSS_CHAPTER_END.matcher(verseText);
            if (m.matches()) {
                setVerses(m.group(1));
                endChapter = Integer.parseInt(m.group(2));
                setEndVerse(m.group(3));
            } else {
                setVerses(verseText);
            }
        } else if (rest.startsWith("-")) {
            // "3-4" gives end chapter 4. "3-" gives 0, so there is no range.
            endChapter = leadingNumber(rest.substring(1).trim());
        }
    }

    private static int leadingNumber(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim();
        int i = 0;
        // At most nine digits are read, so parseInt cannot overflow: "1234567890" gives 123456789.
        while (i < s.length() && i < 9 && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return (i == 0) ? 0 : Integer.parseInt(s.substring(0, i));
    }

    private static boolean isNumber(String text) {
        return !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    /**
     * The earlier of the two characters, or -1 when neither occurs.
     */
    private static int firstIndexOf(String text, char a, char b) {
        int i = text.indexOf(a);
        int j = text.indexOf(b);
        if (i < 0) {
            return j;
        }
        return (j < 0) ? i : Math.min(i, j);
    }

    // Non-breaking hyphens and dashes between numbers read as "-"
    private static String normalizeDashes(String text) {
        // Runs before the text is split, so "3:16–18" reads like "3:16-18".
        return text.replaceAll("[\u2010\u2011\u2013\u2014]", "-");
    }
}
