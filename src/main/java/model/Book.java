package model;

import app.FontChoice;
import app.StylesInfo;

import common.ImageInfo;
import common.ItemList;
import common.Settings;
import common.TextDirection;
import common.TextMap;
import common.TextStore;

import config.FootnoteStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.Epub;

import resources.ResourceCollectionConfig;

import text.TextStyles;

import util.NumeralSystem;

// A collection of books, such as one translation of the Bible
public class Book {

    // The width of the pages, as set by page-width (in percent of the screen); empty when not set
    public static class PageSize {

        private final int width;

        public PageSize(Settings settings) {
            this.width = toInt(settings.get("page-width"));
        }

        public boolean isEmpty() {
            return width <= 0;
        }

        // The width, 100 when not set
        public int getWidth() {
            return isEmpty() ? 100 : width;
        }
    }

    // The width of the pictures, as set by image-width (in percent of the page); unset when not set
    public static class Scale {

        private final int value;

        public Scale(Settings settings) {
            this.value = toInt(settings.get("image-width"));
        }

        public boolean isUnset() {
            return value <= 0;
        }

        // The value, 100 when not set
        public int getValue() {
            return isUnset() ? 100 : value;
        }
    }

    // The size and direction of the text
    public static class TextStyle {

        private final int fontSize;
        private final TextDirection direction;

        public TextStyle(int fontSize, TextDirection direction) {
            this.fontSize = fontSize;
            this.direction = direction;
        }

        public int getFontSize() {
            return fontSize;
        }

        public TextDirection getDirection() {
            return direction;
        }
    }

    // How the exported files of the collection are named: prefix-NN-BOOK-CCC.html
    public static class Naming {

        private final String prefix;

        public Naming(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    private final String id;
    private final ItemList<Chapter> books = new ItemList<>(Chapter::new);
    private final Map<String, BookTabs> bookTabs = new HashMap<>();
    private final ItemList<ResourceCollectionConfig> resourceConfigs = new ItemList<>(ResourceCollectionConfig::new);
    private final TextMap names = new TextMap();
    private final TextMap abbreviations = new TextMap();
    private final TextMap descriptions = new TextMap();
    private final TextMap footers = new TextMap();
    private final TextStore textStore = new TextStore();
    private final TextStyles textStyles = new TextStyles();
    private final Settings settings = new Settings();
    private final StylesInfo stylesInfo = new StylesInfo();
    private final FontChoice fontChoice = new FontChoice();
    private final ImageInfo imageInfo = new ImageInfo();
    private final Epub epub = new Epub();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, TokenGroup> sections = new HashMap<>();
    private final List<String> verseMap = new ArrayList<>();
    private final WordIndex glossary = new WordIndex();
    private static final Pattern KEYWORD = Pattern.compile("\\\\k (.*?)\\\\k\\*");
    private ImageInfo image;
    private String language;
    private String bookshelf;
    private int count;
    private int footerId;

    public Book(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // The language code of the collection's text
    public FieldValue getLanguage() {
        return new FieldValue(language);
    }

    public Chapter addBook(String id) {
        return books.add(id);
    }

    public List<Chapter> getBooks() {
        return books;
    }

    // The names books are written with in references: those of the book with this id, else of all books
    public List<String> getAbbreviations(String category) {
        List<String> names = new ArrayList<>();
        for (Chapter book : books) {
            if (category == null || book.getId().equals(category) || getChapter(category) == null) {
                names.addAll(namesOf(book));
            }
        }
        return names;
    }

    // The book with this id, or null
    public Chapter getChapter(String bookId) {
        for (Chapter book : books) {
            if (book.getId().equals(bookId)) {
                return book;
            }
        }
        return null;
    }

    public Chapter findChapter(String bookId) {
        return getChapter(bookId);
    }

    public Chapter findBook(String bookId) {
        return bookId != null ? getChapter(bookId) : null;
    }

    public boolean hasChapter(String bookId) {
        return getChapter(bookId) != null;
    }

    // The position of the book in the collection, from 0, or -1
    public int indexOfBook(String bookId) {
        for (int index = 0; index < books.size(); index++) {
            if (books.get(index).getId().equals(bookId)) {
                return index;
            }
        }
        return -1;
    }

    // The id of the book with this id, name, abbreviation or other name, or null
    public String findBookId(String name) {
        for (Chapter book : books) {
            if (isNameOf(book, name)) {
                return book.getId();
            }
        }
        return null;
    }

    public boolean containsBook(String name) {
        return findBookId(name) != null;
    }

    // How many books have a name that starts with this text (more than one: the name is ambiguous)
    public int countBookMatches(String name) {
        int count = 0;
        String start = name.toLowerCase();
        for (Chapter book : books) {
            for (String bookName : namesOf(book)) {
                if (bookName.toLowerCase().startsWith(start)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    // A reference as written, and with the book's id in place of its name (Jn 3:16, JHN 3:16)
    public List<String> getAlternatives(String reference) {
        List<String> alternatives = new ArrayList<>();
        alternatives.add(reference);
        int space = reference.lastIndexOf(' ');
        if (space > 0) {
            String id = findBookId(reference.substring(0, space).trim());
            String alternative = id + reference.substring(space);
            if (id != null && !alternative.equals(reference)) {
                alternatives.add(alternative);
            }
        }
        return alternatives;
    }

    // The html of the chapters rendered ahead, by chapter
    public Map<String, String> getCache() {
        return cache;
    }

    // The glossary sections (\k id\k*) of the collection, by id
    public Map<String, TokenGroup> getSections() {
        return sections;
    }

    public WordIndex getGlossary() {
        return glossary;
    }

    // Indexes the collection's glossary book: an entry starts at each keyword (\k word\k*) and holds
    // the paragraphs up to the next one; each keyword also opens its (empty) section
    public void addGlossary(Chapter glossaryBook) {
        TokenGroup entry = null;
        for (Token token : glossaryBook.getTokens()) {
            Matcher keyword = KEYWORD.matcher(token.getText());
            if (keyword.find()) {
                String word = keyword.group(1).trim();
                entry = glossary.add(word);
                sections.put(word, new TokenGroup(word));
            }
            if (entry != null) {
                entry.getTokens().add(token);
            }
        }
    }

    // The verse numbers in the order they are shown, when it is not their numeric order
    public List<String> getVerseMap() {
        return verseMap;
    }

    public boolean hasVerseMap() {
        return !verseMap.isEmpty();
    }

    // The position of a verse (or of the first verse of a range) in its chapter, from 0
    public int getVerseNumberIndex(String verse) {
        return toInt(verse) - 1;
    }

    public Settings getConfig() {
        return settings;
    }

    public Settings getProperties() {
        return settings;
    }

    public TextDirection getTextDirection() {
        return stylesInfo.getTextDirection();
    }

    // The direction of the book, if it sets its own, else the collection's
    public TextDirection getTextDirection(Chapter book) {
        return book != null && !book.getTextDirection().isEmpty() ? book.getTextDirection() : getTextDirection();
    }

    public boolean isRightToLeft() {
        return getTextDirection() == TextDirection.RIGHT_TO_LEFT;
    }

    public boolean isRightToLeft(Chapter book) {
        return getTextDirection(book) == TextDirection.RIGHT_TO_LEFT;
    }

    public TextStyle getTextStyle() {
        return new TextStyle(stylesInfo.getTextSize(), getTextDirection());
    }

    // The font of the book, if it sets its own, else the collection's
    public String getFontFamily(Chapter book) {
        if (book != null && !book.getStylesInfo().isInherited() && book.getStylesInfo().getFontFamily() != null) {
            return book.getStylesInfo().getFontFamily();
        }
        return stylesInfo.getFontFamily();
    }

    public PageSize getPageSize() {
        return new PageSize(settings);
    }

    public Scale getScale() {
        return new Scale(settings);
    }

    public Naming getNaming() {
        return new Naming(id);
    }

    // The closing quotes of the text are the opening ones of English (‘ “)
    public boolean usesReversedQuotes() {
        return settings.getBoolean("reversed-quotes");
    }

    // The quotes of the book are balanced the other way round (” “, » «)
    public boolean usesAltQuotes(Chapter book) {
        if (book != null && book.getSettings().hasSetting("alt-quotes")) {
            return book.getSettings().getBoolean("alt-quotes");
        }
        return settings.getBoolean("alt-quotes");
    }

    public FootnoteStyle getFootnoteStyle() {
        return FootnoteStyle.fromString(settings.get("footnote-caller-type"));
    }

    public FootnoteStyle getCrossRefStyle() {
        return FootnoteStyle.fromString(settings.get("crossref-caller-type"));
    }

    // A chapter number in the digits of the collection
    public String formatChapter(Chapter book, String number) {
        return formatNumber(number);
    }

    // A chapter label: the chapter number, when the chapter has no label of its own
    public String formatLabel(Chapter book, String number) {
        return formatChapter(book, number);
    }

    public String formatVerseNumber(Chapter book, String number) {
        return formatNumber(number);
    }

    public String formatNumber(Chapter book, String number) {
        return formatNumber(number);
    }

    // The number with its digits written in the collection's numeral system (numerals-type)
    public String formatNumber(String number) {
        char zero;
        switch (NumeralSystem.fromString(settings.getString("numerals-type", "default"))) {
            case ARABIC_INDIC:
                zero = '\u0660';
                break;
            case DEVANAGARI:
                zero = '\u0966';
                break;
            default:
                return number;
        }
        StringBuilder builder = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            builder.append(c >= '0' && c <= '9' ? (char) (zero + c - '0') : c);
        }
        return builder.toString();
    }

    // The footer of the collection: the one its footers map to in the app
    public ViewIds getFooterIds() {
        ViewIds ids = new ViewIds();
        if (!footers.isEmpty()) {
            ids.add(footerId);
        }
        return ids;
    }

    public void setFooterId(int footerId) {
        this.footerId = footerId;
    }

    // The tabs of the book with this id
    public BookTabs getBookTabs(String bookId) {
        return bookTabs.computeIfAbsent(bookId, BookTabs::new);
    }

    // Counts chapters (or introductions) towards the size of the collection
    public void updateCount(int chapters) {
        count += chapters;
    }

    public int getCount() {
        return count;
    }

    public TextMap getNames() {
        return names;
    }

    public TextMap getAbbreviations() {
        return abbreviations;
    }

    public TextMap getDescriptions() {
        return descriptions;
    }

    public TextMap getFooters() {
        return footers;
    }

    public TextStore getTextStore() {
        return textStore;
    }

    public TextStyles getTextStyles() {
        return textStyles;
    }

    public Settings getSettings() {
        return settings;
    }

    public StylesInfo getStylesInfo() {
        return stylesInfo;
    }

    public FontChoice getFontChoice() {
        return fontChoice;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public ImageInfo getImage() {
        return image;
    }

    public Epub getEpub() {
        return epub;
    }

    public ItemList<ResourceCollectionConfig> getResourceConfigs() {
        return resourceConfigs;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setBookshelf(String bookshelf) {
        this.bookshelf = bookshelf;
    }

    private static boolean isNameOf(Chapter book, String name) {
        for (String bookName : namesOf(book)) {
            if (bookName.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> namesOf(Chapter book) {
        List<String> names = new ArrayList<>();
        names.add(book.getId());
        if (book.getName() != null) {
            names.add(book.getName());
        }
        if (book.getAbbreviation() != null) {
            names.add(book.getAbbreviation());
        }
        names.addAll(book.getAdditionalNames());
        return names;
    }

    // The number a text starts with (3 of 3-5), or 0
    static int toInt(String text) {
        int end = 0;
        while (text != null && end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(text.substring(0, end)) : 0;
    }
}
