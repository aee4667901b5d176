/*
 * Describes one resource collection: an id fixed at construction, a title, language, code and file
 * name set later, and its own features and style sheet, which start empty and are filled through
 * their getters. As a ReferencePart it tells how its blocks are titled by reading two feature
 * strings, resource-title-type and resource-title-text.
 */
package resources;

import app.collection.ReferencePart;
import app.collection.ReferencePartKind;

import common.Settings;

import styles.StyleSheet;

import util.EnumUtils;

// A collection of resources (notes, commentaries) linked to the text
public class ResourceCollection implements ReferencePart {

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

    public String getId() {
        return id;
    }

    // What titles the collection's blocks: its own title (the default), a custom text or the reference
    @Override
    public ReferencePartKind getType() {
        // Whenever fromString returns null for the feature's value, the type falls back to
        // COLLECTION_TITLE, so this never returns null.
        ReferencePartKind type = EnumUtils.fromString(ReferencePartKind.values(), features.getString("resource-title-type", ""));
        return type != null ? type : ReferencePartKind.COLLECTION_TITLE;
    }

    @Override
    public String getCustomText() {
        // Passes an empty default, so an unset feature does not give the default null.
        return features.getString("resource-title-text", "");
    }

    @Override
    public String getCollectionTitle() {
        // Reads the same field as getTitle, so it is null until setTitle is called.
        return title;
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
