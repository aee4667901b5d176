/*
 * Holds what the app definition says of the whole app: settings, strings, styles, fonts, colours,
 * layouts, tabs, feeds and PDFs. Most parts are final objects created empty along with the
 * definition and filled in place through their getters, so a getter hands out the live object
 * rather than a copy. Only the app type, name and input buttons are replaced through setters. The
 * type starts as SAB, so isScriptureApp is true until setAppType, as AppConverter calls it,
 * changes it.
 */
package app;

import app.settings.SettingList;

import colors.ColorTheme;

import app.feeddata.FeedItem;
import app.pdf.PdfDocument;

import common.AudioSources;
import common.ItemList;
import common.Settings;
import common.StringTable;

import config.CollectionType;

import css.CssRule;

import font.Fonts;

import java.util.ArrayList;
import java.util.List;

import markers.Markers;

import styles.StyleSheet;

import theme.ThemeOption;

// What the app definition file says of the whole app
public class AppDefinition {

    private CollectionType appType = CollectionType.SAB;
    private final Settings settings = new Settings();
    private final Settings epubFeatures = new Settings();
    private final Settings syncFeatures = new Settings();
    private final StringTable strings = new StringTable();
    private final StyleSheet styles = new StyleSheet();
    private final Fonts fonts = new Fonts();
    private final Markers markers = new Markers();
    private final AudioSources audioSources = new AudioSources();
    private final ColorTheme mainColorTheme = new ColorTheme();
    private final ColorTheme booksColorTheme = new ColorTheme();
    private final List<ThemeOption> themes = new ArrayList<>();
    private final Layouts layouts = new Layouts();
    /**
     * The constructor reference lets the list make a new TabType itself; the feed and PDF lists
     * below get their item constructors the same way.
     */
    private final ItemList<TabType> tabTypes = new ItemList<>(TabType::new);
    private final SettingList settingItems = new SettingList();
    private final ItemList<FeedItem> feeds = new ItemList<>(FeedItem::new);
    private final ItemList<PdfDocument> pdfs = new ItemList<>(PdfDocument::new);
    private final AnalyticsSettings analyticsSettings = new AnalyticsSettings();
    private String inputButtons;
    private String appName;

    public String getAppName() {
        return appName;
    }

    public boolean isScriptureApp() {
        return appType == CollectionType.SAB;
    }

    public Settings getSettings() {
        return settings;
    }

    public Settings getEpubFeatures() {
        return epubFeatures;
    }

    public Settings getSyncFeatures() {
        return syncFeatures;
    }

    public StringTable getStrings() {
        return strings;
    }

    public StyleSheet getStyles() {
        return styles;
    }

    // The value of a property of a style, or null when the style or the property is not set
    public String getStyleProperty(String selector, String property) {
        // Only this app-wide style sheet is searched; the style sheets held by StylesInfo are not
        // consulted.
        CssRule rule = styles.getStyle(selector);
        return rule != null ? rule.getProperty(property) : null;
    }

    public Fonts getFonts() {
        return fonts;
    }

    public Markers getMarkers() {
        return markers;
    }

    public AudioSources getAudioSources() {
        return audioSources;
    }

    public ColorTheme getMainColorTheme() {
        return mainColorTheme;
    }

    public ColorTheme getBooksColorTheme() {
        return booksColorTheme;
    }

    // The colour themes of the main colours, in their order
    public List<ThemeOption> getThemes() {
        // The live list is returned, so callers add theme options to it directly.
        return themes;
    }

    public Layouts getLayouts() {
        return layouts;
    }

    public ItemList<TabType> getTabTypes() {
        return tabTypes;
    }

    // The settings the reader can change on the settings page
    public SettingList getSettingItems() {
        return settingItems;
    }

    // Whether the main feature is on
    public boolean hasFeature(String name) {
        // Reads the same settings object that putFeature writes to and getSettings returns; how a
        // stored string becomes a boolean is up to Settings.getBoolean.
        return settings.getBoolean(name);
    }

    // The feeds, by id, and the PDFs, by file name
    public ItemList<FeedItem> getFeeds() {
        return feeds;
    }

    public ItemList<PdfDocument> getPdfs() {
        return pdfs;
    }

    public AnalyticsSettings getAnalyticsSettings() {
        return analyticsSettings;
    }

    public void putFeature(String name, String value) {
        // Stores into the main settings, not the EPUB or sync features, so hasFeature sees the
        // value.
        settings.put(name, value);
    }

    public void setAppType(CollectionType appType) {
        // isScriptureApp compares against the stored type on every call, so changing it takes
        // effect at once.
        this.appType = appType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setInputButtons(String inputButtons) {
        this.inputButtons = inputButtons;
    }
}
