package config;

import app.AppDefinition;
import app.StylesInfo;
import app.content.ContentEntries;
import app.model.Storage;
import app.prefs.Preferences;
import app.style.FontSpec;

import common.Settings;

import font.Font;
import font.FontFaceList;
import font.Fonts;

import images.IllustrationList;

import model.Book;
import model.BookContext;

import output.CssConstants;

import style.StyleCatalog;

import styles.StyleSheet;

import theme.ThemeContext;
import theme.ThemeOption;

import typeface.FontSource;

import java.util.List;
import java.util.UUID;

/**
 * The reader's display settings: how the text is laid out and the size it is shown at,
 * with the app definition's styles, fonts and features the pages are written with, and
 * the preferences the reader has chosen.
 */
public class AppState {

    private static final int DEFAULT_FONT_SIZE = 20;

    private final BookContext project;
    private final AppDefinition definition;
    private final Preferences preferences;
    private final Storage storage = new Storage();
    private final ContentEntries entries = new ContentEntries();
    private final StyleCatalog styleCatalog;
    private final FontFaceList fonts = new FontFaceList();
    private final IllustrationList images = new IllustrationList("illustration");
    private LayoutMode layoutMode;
    private int fontSize;
    private int imageWidth;
    private int pageHeight;
    private boolean plainText;
    private String resourcePath = "";
    private String themeName = "Normal";
    private final String uid = UUID.randomUUID().toString();

    // The settings of the project as its app definition gives them
    public AppState(BookContext project) {
        this.project = project;
        definition = project.getAppDefinition();
        preferences = new Preferences(definition.getSettings());
        styleCatalog = new StyleCatalog(definition.getStyles());
        for (Font font : definition.getFonts()) {
            if (!fonts.hasName(font.getFamily())) {
                fonts.addFace(font.getFamily()).setFamily(font.getFile());
            }
        }
        layoutMode = definition.getLayouts().getDefaultLayout() == layouts.LayoutMode.VERSE_BY_VERSE
                ? LayoutMode.VERSE_BY_VERSE : LayoutMode.DEFAULT;
        fontSize = getTextSize(project);
        CssConstants.setStrings(definition.getStrings(), getLanguageCode());
    }

    // The text size of the collection shown (or else the first one)
    private static int getTextSize(BookContext project) {
        Book book = project.getCurrentBook();
        if (book == null && !project.getBookCollections().isEmpty()) {
            book = project.getBookCollections().get(0);
        }
        StylesInfo info = book != null ? book.getStylesInfo() : null;
        return info != null && info.getTextSize() > 0 ? info.getTextSize() : DEFAULT_FONT_SIZE;
    }

    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    public LayoutMode getViewMode() {
        return layoutMode;
    }

    public LayoutMode getVerseLayout() {
        return layoutMode;
    }

    public void setLayoutMode(LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    // The app definition's styles: the CSS rules of every page
    public StyleSheet getCssRules() {
        return definition.getStyles();
    }

    public StyleSheet getStyleSheet() {
        return getCssRules();
    }

    public StyleSheet getStyles() {
        return getCssRules();
    }

    public StyleSheet getBaseStyles() {
        return getCssRules();
    }

    // The text size in pixels the reader chose for the plan pages, 0 for the app's
    public int getPlanTextSize() {
        return preferences.getInt("plan-text-size", 0);
    }

    // What the markers of the text make (paragraphs, headings...)
    public StyleCatalog getStyleCatalog() {
        return styleCatalog;
    }

    // A property of one of the app definition's styles, or null
    public String getStyleValue(String selector, String property) {
        return definition.getStyleProperty(selector, property);
    }

    public String getValue(String selector, String property) {
        return getStyleValue(selector, property);
    }

    // A property of the style, with a theme colour's name replaced by the colour; null for none
    public String getStylePropertyValue(FontSpec style, String property) {
        return style != null ? getTheme().resolve(style.getProperty(property)) : null;
    }

    // The colour for what the theme gives no colour
    public String getFallbackColor() {
        return "#808080";
    }

    // The app's features, such as "show-footnotes"
    public Settings getProperties() {
        return definition.getSettings();
    }

    public Settings getSettings() {
        return getProperties();
    }

    // What the reader has chosen, such as "verse-layout"
    public Preferences getPreferences() {
        return preferences;
    }

    // Values the pages keep while the app runs
    public Storage getStorage() {
        return storage;
    }

    // The entries of the app's contents (the app definition gives none yet)
    public ContentEntries getEntries() {
        return entries;
    }

    // Whether the pages show the first entries of the contents in a bottom navigation bar
    public boolean isBottomNavEnabled() {
        return getProperties().isEnabled("bottom-navigation");
    }

    // Whether a dialog's page is changed by its scripts (a checkbox ticked in place); on unless the feature "dialog-scripts" is off
    public boolean isDialogScriptsEnabled() {
        return !"false".equals(getProperties().get("dialog-scripts"));
    }

    // The chapter-number-format feature
    public ChapterNumberFormat getChapterNumberFormat() {
        return ChapterNumberFormat.fromString(getProperties().get("chapter-number-format"));
    }

    // The app's font families; the first is the default
    public Fonts getFontSettings() {
        return definition.getFonts();
    }

    public boolean hasDefaultFont() {
        return getFontSettings().getDefaultFont() != null;
    }

    // The font faces pages can use
    public FontFaceList getFonts() {
        return fonts;
    }

    public FontSource getFontSource() {
        return new FontSource(fonts, getTheme());
    }

    // The id of this run of the settings: the font files' URLs carry it, so the web view loads them afresh
    public String getUid() {
        return uid;
    }

    // The folder of the page's files (fonts, styles), relative to the page ("" for the page's own)
    public String getLayout() {
        return resourcePath;
    }

    public String getStylePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath != null ? resourcePath : "";
    }

    // The colour theme the reader has chosen ("Normal", "Sepia", "Dark") with the app's colours
    public ThemeContext getTheme() {
        return new ThemeContext(themeName, definition);
    }

    public String getCurrentTheme() {
        return themeName;
    }

    public void setCurrentTheme(String themeName) {
        this.themeName = themeName;
    }

    // The colour themes the reader can choose from, as the app definition lists them
    public List<ThemeOption> getThemes() {
        return definition.getThemes();
    }

    // A property of one of the app definition's styles in the theme's colours, or null
    public String getStyleValue(String selector, String property, String theme) {
        return new ThemeContext(theme, definition).getStyleValue(selector, property);
    }

    // The letter spacing (px) and line spacing (%) the reader chose, and the ranges they are chosen in (the app's features)
    public int getLetterSpacing() {
        return preferences.getInt("letter-spacing", Math.min(Math.max(0, getMinLetterSpacing()), getMaxLetterSpacing()));
    }

    public int getMinLetterSpacing() {
        return getProperties().getInt("letter-spacing-min", 0);
    }

    public int getMaxLetterSpacing() {
        return getProperties().getInt("letter-spacing-max", 5);
    }

    // The line spacing of the collection shown: the reader's, else the book's
    public int getLineSpacing() {
        return getLineSpacing(project.getCurrentBook());
    }

    public int getLineSpacing(Book book) {
        return preferences.getInt("line-spacing", getDefaultLineSpacing(book));
    }

    // The line spacing the book's settings give, else 100
    public int getDefaultLineSpacing(Book book) {
        return book != null ? book.getSettings().getInt("line-spacing", 100) : 100;
    }

    public int getMinLineSpacing() {
        return getProperties().getInt("line-spacing-min", 100);
    }

    public int getMaxLineSpacing() {
        return getProperties().getInt("line-spacing-max", 200);
    }

    public boolean isDarkTheme() {
        return "Dark".equalsIgnoreCase(themeName);
    }

    // The language of the interface, by code ("en"); the pages' strings follow it
    public String getLanguageCode() {
        return preferences.getLanguage();
    }

    public void setLanguageCode(String languageCode) {
        preferences.setString("language", languageCode != null ? languageCode : "en");
        CssConstants.setStrings(definition.getStrings(), getLanguageCode());
    }

    // The app's images and how each may be zoomed
    public IllustrationList getImages() {
        return images;
    }

    // The text size in pixels
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    // The width in pixels images are shown at on a page of the main collection
    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    // The height in pixels of the reader's page
    public int getPageHeight() {
        return pageHeight;
    }

    // Whether pages are written as plain text (no zero-width breaks between words)
    public boolean isPlainText() {
        return plainText;
    }

}
