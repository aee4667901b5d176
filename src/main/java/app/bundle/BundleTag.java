/*
 * Enumerates the metadata keys a bundle file may use, each with its full key and an optional short
 * alias. A static table, built once when the enum loads, maps every key and every non-empty alias
 * to its constant, so fromName resolves either spelling in one lookup and falls back to UNKNOWN
 * for null or unrecognised names. matches compares a string against one constant's key and alias
 * without using the table.
 */
package app.bundle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * Metadata keys, each with an optional short alias.
 */
public enum BundleTag {

    /**
     * Placeholder for an unknown field
     */
    UNKNOWN("unknown", ""),
    A("a",""),
    B("b", ""),
    I("i", ""),
    U("u", ""),
    /**
     * An alias gives a second spelling: fromName("abbrev") and fromName("v") both return ABBREV.
     */
    ABBREV("abbrev", "v"),
    API_KEY("api-key", ""),
    ASSISTANT("assistant", ""),
    AUDIO("audio",""),
    AUDIO_CHAPTERS("audio-chapters",""),
    AUDIO_IMAGE_FILENAME("audio-image-filename",""),
    AUDIO_STORY_BOOK("audio-story-book",""),
    BACKGROUND_FILENAME("background-filename",""),
    BASE_URL("base-url", ""),
    BOOK("book", ""),
    BOOKS("books", ""),
    /**
     * Book collection title
     */
    BOOK_COLLECTION_NAME("book-collection-name", ""),
    /**
     * Book collection abbreviation
     */
    BOOK_COLLECTION_ABBREV("book-collection-abbrev", ""),
    /**
     * Book collection description
     */
    BOOK_COLLECTION_DESCRIPTION("book-collection-description", ""),
    BOOK_CONTEXT("book-context", ""),
    BOOK_DETAILS("book-details", ""),
    BOOK_DETAILS_FILENAME("book-details-filename", "bd"),
    BOOK_TAB("book-tab", ""),
    BOOK_TABS("book-tabs", ""),
    /**
     * Bookshelf
     */
    BOOKSHELF("bookshelf", ""),
    CANON_NAME("canon-name", ""),
    /**
     * Short Key: cn
     */
    CHAPTER_NUMBERS("chapter-numbers", "cn"),
    CONTEXT("context", ""),
    /**
     * Short key: ct
     */
    COUNT("count", "ct"),
    COVER_FILENAME("cover-filename", ""),
    CONTENTS_FILENAME("contents-filename",""),
    EPUB("epub", ""),
    FILE("file", ""),
    FONT_CHOICE("font-choice", ""),
    FONT_CHOICE_FAMILY("font-choice-family", ""),
    FOOTER("footer", ""),
    /**
     * Short key: g
     */
    GROUP("group", "g"),
    HEADING("heading", ""),
    IMAGE_FILENAME("image-filename", ""),
    IMAGE_MOTION("image-motion", ""),
    KEYBOARD_ID("keyboard-id", ""),
    LANGUAGE_CODE("language-code", ""),
    /**
     * layout id
     */
    LAYOUT("layout", ""),
    /**
     * all layout ids
     */
    LAYOUTS("layouts", ""),
    /**
     * Layout collection id
     */
    LAYOUT_COLLECTION("layout-collection", ""),
    LINE_HEIGHT("line-height", ""),
    MARKER("marker", ""),
    MODEL("model", ""),
    /**
     * Short key: n
     */
    NAME("name", "n"),
    NUMERAL_SYSTEM("numeral-system", ""),
    PAGE("page", ""),
    PLAN("plan", ""),
    PORTIONS("portions", ""),
    PROMPT("prompt", ""),
    PROVIDER("provider", ""),
    RADIO_STATION("radio-station", ""),
    /**
     * Resource collection id
     */
    RESOURCE_COLLECTION("resource-collection", ""),
    RESOURCE_COLLECTION_CONFIG("resource-collection-config", ""),
    ROLE("role", ""),
    SONG_INDEX_BY_NUMBER_FILENAME("song-index-by-number-filename", ""),
    SONG_INDEX_BY_TITLE_FILENAME("song-index-by-title-filename", ""),
    SOURCE("source", ""),
    STREAM_URL("stream-url", ""),
    STYLES_INFO("styles-info", ""),
    /**
     * Short key: sg
     */
    SUB_GROUP("sub-group", "sg"),
    TAB_TYPE("tab-type", ""),
    TASK("task", ""),
    TASKS("tasks", ""),
    TEXT_DIRECTION("text-direction", ""),
    TEXT_FONT("text-font", ""),
    TEXT_SIZE("text-size", ""),
    TIMING_FILENAME("timing-filename", "y"),
    TITLE("title", ""),
    VERSE_MAPPING("verse-mapping", ""),
    VERSE_NUMBER_STYLE("verse-number-style", "");

    /**
     * Filled only by the static block below; entries come back as Object and are cast in fromName.
     */
    private static final Map LOOKUP = new HashMap();
    static {
        // Runs once when the class loads; a later put of the same string would replace an earlier
        // entry, so all keys and aliases must differ from one another.
        for (BundleTag key : EnumSet.allOf(BundleTag.class)) {
            LOOKUP.put(key.getKey(), key);
            // Only aliases that hasAlias accepts are added, so constants with "" as their alias
            // get just their key.
            if (key.hasAlias()) {
                LOOKUP.put(key.getAlias(), key);
            }
        }
    }

    public static BundleTag fromName(String key) {
        BundleTag value = null;
        if (key != null) {
            value = (BundleTag)LOOKUP.get(key);
        }
        // Null and unknown names both give UNKNOWN, never null, e.g. fromName("xyz") returns
        // UNKNOWN; fromName("unknown") does too, through its key.
        return (value != null) ? value : UNKNOWN;
    }

    private final String key;
    private final String alias;
    private BundleTag(String key, String alias) {
        this.key = key;
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getKey() {
        return this.key;
    }
    
    /**
     * Used by the lookup table so that empty aliases are not registered.
     */
    public boolean hasAlias() {
    	return (StringUtils.isNotEmpty(this.alias));
	}
    
    /**
     * Checks this one constant only, without the lookup table; a null value matches nothing, since
     * equals on a non-null key or alias returns false.
     */
    public boolean matches(String value) {
    	return (this.key.equals(value) ||
    			((this.alias != null) && (this.alias.equals(value))));
    }
}
