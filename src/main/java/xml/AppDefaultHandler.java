package xml;

import app.AppDefinition;
import app.settings.Setting;
import app.feeddata.FeedItem;

import colors.ColorTheme;

import common.ImageInfo;
import common.Settings;
import common.TextMap;
import common.TextStore;

import config.CollectionType;

import font.Font;

import java.util.EnumSet;

import model.BookContext;

import org.xml.sax.Attributes;

import parser.XmlHandler;

import styles.StyleRule;
import styles.StyleSheet;
import styles.StyleType;

import text.TextStyles;

import theme.ThemeOption;

import util.EnumUtils;
import util.StringUtils;

/**
 * Reads what every app definition holds (the app type and name, features, texts by language, strings, styles, fonts,
 * colours, images, files, feeds, PDFs, analytics) and hands the rest to the subclass's hooks. In every hook the
 * current element is the parent of the element being read.
 */
public abstract class AppDefaultHandler extends XmlHandler {

    // Where the texts of <t lang="..."> elements go; altTarget first, when it is set
    protected TextMap pendingTarget;
    /**
     * Set by title and heading elements and never cleared here, so it takes every later t of the
     * document, even inside a string.
     */
    protected TextMap altTarget;

    private BookContext context;
    private String title;
    /**
     * Empty outside a features element and reset at its end. It is null inside one that has no
     * type.
     */
    private String section = "";
    private String language;
    private String textKey;
    private StyleRule styleRule;
    private ColorTheme colorTheme;
    // The theme whose colours are read, null for the colours of every theme
    private String colorThemeName;

    /**
     * This must be bound before parsing, because getAppDefinition reads through it.
     */
    protected void bindContext(BookContext project) {
        context = project;
    }

    // The app definition of the project being read
    protected AppDefinition getAppDefinition() {
        return context.getAppDefinition();
    }

    // The type of the features element being read, such as "main" or "book"
    protected String getCurrentSection() {
        return section;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void handleStartElement(String name, Attributes attributes) {
        switch (name) {
            case "app-definition":
                // Without a type attribute the app type is left as it was.
                if (attributes.getValue("type") != null) {
                    handleAppType(CollectionType.fromString(attributes.getValue("type")));
                }
                break;
            case "features":
                section = attributes.getValue("type");
                break;
            case "e":
                handleFeature(attributes.getValue("name"), attributes.getValue("value"));
                break;
            case "f":
                handleBackgroundFile(attributes);
                break;
            case "t":
                // The language stays set after its t ends. A t without lang passes null as the
                // language.
                language = attributes.getValue("lang");
                break;
            case "title":
            case "heading":
                altTarget = getBookTextMap(name);
                break;
            case "string":
                // The t elements that follow fill this string's texts until the string ends,
                // unless altTarget is set.
                pendingTarget = getAppDefinition().getStrings().add(attributes.getValue("id"));
                break;
            case "style":
                // Property elements must come after a style element, because each one goes to the
                // latest rule.
                styleRule = createStyleRule(attributes.getValue("name"), getAppDefinition().getStyles());
                styleRule.setType(StyleType.fromString(attributes.getValue("type")));
                styleRule.setCustom(StringUtils.toBoolean(attributes.getValue("custom"), false));
                break;
            case "property":
                styleRule.setProperty(attributes.getValue("name"), attributes.getValue("value"));
                break;
            case "font":
                getAppDefinition().getFonts().add(new Font(attributes.getValue("family"), attributes.getValue("file")));
                break;
            case "colors":
                colorTheme = getColorTheme(attributes.getValue("name"));
                break;
            case "theme":
                colorThemeName = attributes.getValue("name");
                // Every theme becomes an option, and the colours read until the theme ends are
                // stored under its name.
                getAppDefinition().getThemes().add(new ThemeOption(colorThemeName));
                break;
            case "color":
                // Colours outside a colors element are dropped, and so are those of one that
                // getColorTheme gave null.
                if (colorTheme != null) {
                    colorTheme.put(attributes.getValue("name"), colorThemeName, attributes.getValue("value"));
                }
                break;
            case "image":
                ImageInfo info = getImageInfo();
                if (info != null) {
                    info.setFilename(attributes.getValue("src"));
                }
                break;
            case "text-styles":
                createTextStyles(attributes.getValue("name"), EnumSet.noneOf(StyleType.class));
                break;
            case "text":
                textKey = attributes.getValue("key");
                break;
            case "setting":
                getAppDefinition().getSettingItems().add(createSetting(attributes));
                break;
            case "feed":
                FeedItem feed = getAppDefinition().getFeeds().add(attributes.getValue("id"));
                feed.setTitle(attributes.getValue("title"));
                feed.setUrl(attributes.getValue("url"));
                break;
            case "pdf":
                getAppDefinition().getPdfs().add(attributes.getValue("file"));
                break;
            case "analytics":
                getAppDefinition().getAnalyticsSettings().setEnabled(StringUtils.toBoolean(attributes.getValue("enabled"), false));
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleEndElement(String name, String text) {
        // The texts of f and filename go only to finishElement, so an override of handleEndText
        // never sees them.
        if (name.equals("f") || name.equals("filename")) {
            finishElement(text);
        } else {
            handleEndText(name, text);
        }
    }

    protected void handleEndText(String name, String text) {
        switch (name) {
            case "t":
                // altTarget wins whenever it is set. With neither target set, the text is dropped.
                TextMap target = altTarget != null ? altTarget : pendingTarget;
                if (target != null) {
                    target.put(language, text);
                }
                break;
            case "features":
                section = "";
                break;
            case "string":
                // Later t elements outside a string no longer go to this one.
                pendingTarget = null;
                break;
            case "app-name":
                getAppDefinition().setAppName(text);
                break;
            case "colors":
                colorTheme = null;
                break;
            case "theme":
                colorThemeName = null;
                break;
            case "text":
                TextStore store = getTextStore();
                if (store != null) {
                    // The key is the one from the latest text element's start.
                    store.setText(textKey, text);
                }
                break;
            default:
                break;
        }
    }

    // The text of an f or filename element: the name of a file of its parent
    protected void finishElement(String text) {
    }

    // The attributes of an f element: how its audio file is played
    protected void handleBackgroundFile(Attributes attributes) {
    }

    protected void handleFeature(String name, String value) {
        // Features outside a typed section reach getFeatureSet with an empty or null name.
        Settings features = getFeatureSet(getCurrentSection());
        if (features != null) {
            features.put(name, value);
        }
    }

    protected void handleAppType(CollectionType type) {
        getAppDefinition().setAppType(type);
    }

    // Drops the strings that have no text in any language
    protected void removeUnusedStrings() {
        getAppDefinition().getStrings().values().removeIf(TextMap::isEmpty);
    }

    // A setting of the settings page: <setting key type title default [values labels] [checked-label]/>, the values
    // and labels of a list split at '|'
    private static Setting createSetting(Attributes attributes) {
        // A missing default becomes an empty string. checked-label may stay null.
        Setting setting = new Setting(attributes.getValue("key"), EnumUtils.fromString(Setting.Type.values(), attributes.getValue("type")),
                attributes.getValue("title"), StringUtils.nullToEmpty(attributes.getValue("default")));
        String values = attributes.getValue("values");
        if (values != null) {
            // The values and labels are paired by position: values "small|large" with labels
            // "Small|Large" give two choices. The '|' is escaped because split takes a regex.
            setting.setChoices(values.split("\\|"), StringUtils.nullToEmpty(attributes.getValue("labels")).split("\\|"));
        }
        setting.setCheckedLabel(attributes.getValue("checked-label"));
        return setting;
    }

    protected TextStyles createTextStyles(String name, EnumSet options) {
        TextStyles styles = new TextStyles();
        styles.setName(name);
        return styles;
    }

    protected StyleRule createStyleRule(String name, StyleSheet sheet) {
        // The rule is in the sheet from the start, before its type and properties are set.
        StyleRule rule = new StyleRule(name);
        sheet.add(rule);
        return rule;
    }

    // Where the features of a section go, or null
    protected Settings getFeatureSet(String name) {
        return null;
    }

    protected ColorTheme getColorTheme(String name) {
        return null;
    }

    protected ImageInfo getImageInfo() {
        return null;
    }

    // Where the texts of the named element go, or null
    protected TextMap getTextMap(String name) {
        return null;
    }

    /**
     * Title and heading texts come through here, so a subclass can send them somewhere other than
     * getTextMap.
     */
    protected TextMap getBookTextMap(String name) {
        return getTextMap(name);
    }

    protected TextStore getTextStore() {
        return null;
    }

    @Override
    public void endDocument() {
        // Strings are pruned only once the document ends, so each one is judged by all of its
        // texts.
        removeUnusedStrings();
    }
}
