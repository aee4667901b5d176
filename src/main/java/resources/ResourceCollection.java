package resources;

import common.Settings;

import styles.StyleSheet;

// A collection of resources (notes, commentaries) linked to the text
public class ResourceCollection {

    private final String id;
    private final Settings features = new Settings();
    private final StyleSheet styleSheet = new StyleSheet();
    private String title;
    private String language;
    private String code;
    private String filename;

    public ResourceCollection(String id) {
        this.id = id;
    }

    public Settings getFeatures() {
        return features;
    }

    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    public String getTitle() {
        return title;
    }

    public String getFilename() {
        return filename;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
