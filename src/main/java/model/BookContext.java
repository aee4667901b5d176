package model;

import app.AppDefinition;

import assistants.Assistant;

import common.AudioFile;
import common.FeatureList;
import common.ItemList;
import common.TextEntry;

import config.AppState;

import images.IllustrationList;

import java.util.ArrayList;
import java.util.List;

import media.MediaItem;

import plans.Plan;

import radio.RadioStation;

import resources.ResourceCollections;

// The app's project: its definition and all it holds
public class BookContext {

    // Videos or other media items, found by file name, url or id
    public static class MediaList extends ArrayList<MediaItem> {

        /**
         * The first item in list order whose file name, url or id equals the path wins; null if
         * none. The path must not be null.
         */
        public MediaItem find(String path) {
            for (MediaItem item : this) {
                if (path.equals(item.getFileName()) || path.equals(item.getUrl()) || path.equals(item.getId())) {
                    return item;
                }
            }
            return null;
        }
    }

    // The pictures of the app
    public static class MediaLibrary {

        private final IllustrationList images = new IllustrationList("image");

        public IllustrationList getImages() {
            return images;
        }
    }

    private final AppDefinition appDefinition = new AppDefinition();
    private final ItemList<Book> bookCollections = new ItemList<>(Book::new);
    private final ItemList<AudioFile> audioFiles = new ItemList<>(AudioFile::new);
    private final FeatureList<Plan> plans = new FeatureList<>(Plan::new);
    private final ResourceCollections resourceCollections = new ResourceCollections();
    private final MediaList videos = new MediaList();
    private final List<MediaItem> highlights = new ArrayList<>();
    private final MediaLibrary mediaLibrary = new MediaLibrary();
    private final List<String> footerTexts = new ArrayList<>();
    private final ItemList<RadioStation> radioStations = new ItemList<>(RadioStation::new);
    private final Assistant assistant = new Assistant();
    private final TextEntry appInfo = new TextEntry();
    private Book currentBook;
    private AppState settings;
    private final app.plan.PlanState planState = new app.plan.PlanState();
    private final app.plan.DateNames planManager = new app.plan.DateNames();

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public Book addBookCollection(String id) {
        return bookCollections.add(id);
    }

    public List<Book> getBookCollections() {
        return bookCollections;
    }

    /**
     * Linear search returning the first collection with this id; a null id finds nothing.
     */
    public Book getBookCollection(String id) {
        for (Book collection : bookCollections) {
            if (collection.getId().equals(id)) {
                return collection;
            }
        }
        return null;
    }

    public Book findBookCollection(String id) {
        return getBookCollection(id);
    }

    public boolean hasBookCollection(String id) {
        return getBookCollection(id) != null;
    }

    // The collection the app shows
    public Book getCurrentBook() {
        return currentBook;
    }

    public Book getCurrentModule() {
        return getCurrentBook();
    }

    public void setCurrentBook(Book currentBook) {
        this.currentBook = currentBook;
    }

    // The collections shown side by side, the main one first
    public List<Book> getBooks() {
        return bookCollections;
    }

    public List<Book> getModules() {
        return getBooks();
    }

    // The first collection: the one others are laid out against
    public Book getMainBook() {
        // Null when no collection has been added.
        return bookCollections.isEmpty() ? null : bookCollections.get(0);
    }

    public Book getMainModule() {
        return getMainBook();
    }

    public Book getPrimaryModule() {
        return getMainBook();
    }

    // The collection references are looked up in: the one shown
    public Book getReferenceBook() {
        // Null only when no collection is set and none exists.
        return currentBook != null ? currentBook : getMainBook();
    }

    public Book findBook(String id) {
        return getBookCollection(id);
    }

    // The state of the app built from its definition: styles, features and preferences
    public AppState getSettings() {
        // Made on the first call and kept, so every later call and every alias below returns the
        // same instance.
        if (settings == null) {
            settings = new AppState(this);
        }
        return settings;
    }

    public AppState getConfig() {
        return getSettings();
    }

    public AppState getAppConfig() {
        return getSettings();
    }

    public AppState getProjectConfig() {
        return getSettings();
    }

    public AppState getContentModel() {
        return getSettings();
    }

    public AppState getCurrentState() {
        return getSettings();
    }

    public AppState getDefaultState() {
        return getSettings();
    }

    // A setting of a book, else of its collection, else of the app
    public String getOption(Book collection, Chapter book, String name) {
        // The first level that has the setting wins, so a book's value hides its collection's and
        // the app's.
        if (book != null && book.getSettings().hasSetting(name)) {
            return book.getSettings().get(name);
        }
        if (collection != null && collection.getSettings().hasSetting(name)) {
            return collection.getSettings().get(name);
        }
        return appDefinition.getSettings().get(name);
    }

    // A reference written with the book's name and the collection's separators: John 3:16-18
    public String formatReference(Book collection, BookLocator locator) {
        return formatReference(collection, locator, true, true);
    }

    public String formatReference(Book collection, BookLocator locator, boolean withBook, boolean withVerse) {
        Chapter book = collection != null ? collection.getChapter(locator.getBookId()) : null;
        StringBuilder builder = new StringBuilder();
        if (withBook) {
            // The book id stands in for the name when the collection is null, the book is not in
            // it, or the book has no name.
            builder.append(book != null && book.getName() != null ? book.getName() : locator.getBookId()).append(' ');
        }
        builder.append(locator.getChapter());
        String separator = getSeparator(collection, "ref-chapter-verse-separator", ":");
        // The verses are written as given, so "16-18" keeps its own hyphen and the collection's
        // verse-range separator is not applied.
        if (withVerse && locator.hasVerse()) {
            builder.append(separator);
            builder.append(locator.getVerses());
        }
        // a range over chapters, with the collection's chapter-range separator: John 1—2, John 1:4—2:3
        if (locator.hasChapterRange()) {
            builder.append(getSeparator(collection, "ref-chapter-range-separator", "\u2014")).append(locator.getEndChapter());
            // getEndVerse is 0 when no end verse is known, so "JHN 1-2" gives "John 1—2" with no
            // trailing separator.
            if (withVerse && locator.getEndVerse() > 0) {
                builder.append(separator).append(locator.getEndVerse());
            }
        }
        return builder.toString().trim();
    }

    // The characters that separate the parts of a reference in the collection
    public String getReferenceSymbols(Book collection) {
        StringBuilder symbols = new StringBuilder();
        // With none of these settings, the result is ":-,—;".
        String[][] separators = {
            {"ref-chapter-verse-separator", ":"}, {"ref-verse-range-separator", "-"}, {"ref-verse-list-separator", ","},
            {"ref-chapter-range-separator", "\u2014"}, {"ref-chapter-list-separator", ";"}
        };
        for (String[] separator : separators) {
            // Trimmed, so spaces around a separator are never counted as symbols. Each character
            // is kept once, in first-seen order.
            for (char c : getSeparator(collection, separator[0], separator[1]).trim().toCharArray()) {
                if (symbols.indexOf(String.valueOf(c)) < 0) {
                    symbols.append(c);
                }
            }
        }
        return symbols.toString();
    }

    /**
     * Looked up in the collection, then the app; the default is used only when both give null.
     */
    private String getSeparator(Book collection, String name, String defaultValue) {
        String value = getOption(collection, null, name);
        return value != null ? value : defaultValue;
    }

    // The text of the footer with this id
    public String getFooterText(int id) {
        // An id out of range, such as -1, gives "".
        return id >= 0 && id < footerTexts.size() ? footerTexts.get(id) : "";
    }

    public MediaList getVideos() {
        return videos;
    }

    public MediaList getVideoCatalog() {
        return videos;
    }

    public List<MediaItem> getHighlights() {
        return highlights;
    }

    public MediaLibrary getMediaLibrary() {
        return mediaLibrary;
    }

    // The reading plan the user follows and where they are in it
    public app.plan.PlanState getPlanState() {
        return planState;
    }

    // The app's reading plans
    public app.plan.DateNames getPlanManager() {
        return planManager;
    }

    // What a plan item's condition is checked against: the app's features
    public common.Settings getConditionContext() {
        return appDefinition.getSettings();
    }

    // A condition holds when the feature that it names is on
    public boolean evaluateCondition(common.Settings features, String condition) {
        // The condition is the name of a feature, read as a boolean.
        return features.getBoolean(condition);
    }

    public boolean hasActivePlan() {
        return planState.getPlan() != null;
    }

    public Book getModule(String id) {
        return getBookCollection(id);
    }

    public boolean hasModule(String id) {
        return hasBookCollection(id);
    }

    // The title of a reference: the reference written out
    public String getReferenceTitle(Book collection, BookLocator locator) {
        return formatReference(collection, locator);
    }

    // The progress of the plan is shown below the chapters it reads
    public boolean hasPlanProgress() {
        // Shown unless the feature is exactly "false"; a plan without the feature shows its
        // progress.
        return hasActivePlan() && !"false".equals(plans.getFeatures().get("plan-show-progress"));
    }

    // What the ids of a book's elements start with, so that they differ between the books of a page
    public static String getPrefix(Book collection, Chapter book) {
        // For example "JHN-". The collection is not used, so the same book gives the same prefix
        // in every collection.
        return book != null ? book.getId() + "-" : "";
    }

    // What the file names of a book's own pictures start with
    public static String getImagePrefix(Book collection, Chapter book) {
        return getPrefix(collection, book);
    }

    // What the ids of a chapter's pictures and anchors start with in an export of several collections
    public static String getChapterRef(Book collection, Chapter book) {
        // For example "C01-JHN-", so that the same book in two collections gets different ids.
        return (collection != null ? collection.getId() + "-" : "") + getPrefix(collection, book);
    }

    public ItemList<AudioFile> getAudioFiles() {
        return audioFiles;
    }

    public FeatureList<Plan> getPlans() {
        return plans;
    }

    public ResourceCollections getResourceCollections() {
        return resourceCollections;
    }

    public ItemList<RadioStation> getRadioStations() {
        return radioStations;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    // The file of the app's contents page
    public TextEntry getAppInfo() {
        return appInfo;
    }

    // This app reads its definition as it was made for it, never one of an older version
    public boolean isUpgrading() {
        return false;
    }

    /**
     * False when there are no books at all, and false as soon as one book is not a Bloom book.
     */
    public boolean hasOnlyBloomBooks() {
        boolean found = false;
        for (Book collection : bookCollections) {
            for (Chapter book : collection.getBooks()) {
                if (!book.isBloom()) {
                    return false;
                }
                found = true;
            }
        }
        return found;
    }

    // Once the definition is read, the app shows its first collection; the footers get their ids
    public void finishLoad() {
        // A current book that was already set is kept.
        if (currentBook == null && !bookCollections.isEmpty()) {
            currentBook = bookCollections.get(0);
        }
        // Rebuilt from the start, so calling this again gives the same ids instead of adding the
        // footers twice.
        footerTexts.clear();
        for (Book collection : bookCollections) {
            if (!collection.getFooters().isEmpty()) {
                // The footer in the collection's language, else any one of its texts; TextMap is a
                // HashMap, so with several texts that choice is arbitrary.
                collection.setFooterId(addFooter(collection.getFooters().getOrDefault(collection.getLanguage().getValue(), firstOf(collection.getFooters()))));
            }
            for (Chapter book : collection.getBooks()) {
                if (book.hasFooter()) {
                    // A book's footer is always any one of its texts, never chosen by language.
                    book.setFooterId(addFooter(firstOf(book.getFooters())));
                }
            }
        }
    }

    /**
     * The id is the index of the text in footerTexts: collections and their books, in order.
     */
    private int addFooter(String text) {
        footerTexts.add(text);
        return footerTexts.size() - 1;
    }

    private static String firstOf(common.TextMap texts) {
        return texts.isEmpty() ? "" : texts.values().iterator().next();
    }

    // Each book takes the settings of its collection that it does not set itself
    public void updateSettings() {
        for (Book collection : bookCollections) {
            for (Chapter book : collection.getBooks()) {
                for (String name : collection.getSettings().keySet()) {
                    // A setting the book already has is kept. Calling this again adds nothing new
                    // unless the collection has gained settings.
                    book.getSettings().putIfAbsent(name, collection.getSettings().get(name));
                }
            }
        }
    }
}
