package model;

import app.FontChoice;
import app.StylesInfo;

import common.ImageInfo;
import common.ItemList;
import common.Settings;
import common.TextMap;
import common.TextStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.Epub;

import resources.ResourceCollectionConfig;

import text.TextStyles;

// A collection of books, such as one translation of the Bible
public class Book {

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
    private ImageInfo image;
    private String language;
    private String bookshelf;
    private int count;

    public Book(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public Chapter addBook(String id) {
        return books.add(id);
    }

    public List<Chapter> getBooks() {
        return books;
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
}
