package model;

import app.AppDefinition;

import assistants.Assistant;

import common.AudioFile;
import common.FeatureList;
import common.ItemList;
import common.TextEntry;

import java.util.List;

import plans.Plan;

import radio.RadioStation;

import resources.ResourceCollection;

// The app's project: its definition and all it holds
public class BookContext {

    private final AppDefinition appDefinition = new AppDefinition();
    private final ItemList<Book> bookCollections = new ItemList<>(Book::new);
    private final ItemList<AudioFile> audioFiles = new ItemList<>(AudioFile::new);
    private final FeatureList<Plan> plans = new FeatureList<>(Plan::new);
    private final FeatureList<ResourceCollection> resourceCollections = new FeatureList<>(ResourceCollection::new);
    private final ItemList<RadioStation> radioStations = new ItemList<>(RadioStation::new);
    private final Assistant assistant = new Assistant();
    private final TextEntry appInfo = new TextEntry();
    private Book currentBook;

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public Book addBookCollection(String id) {
        return bookCollections.add(id);
    }

    public List<Book> getBookCollections() {
        return bookCollections;
    }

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

    public ItemList<AudioFile> getAudioFiles() {
        return audioFiles;
    }

    public FeatureList<Plan> getPlans() {
        return plans;
    }

    public FeatureList<ResourceCollection> getResourceCollections() {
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

    // Once the definition is read, the app shows its first collection
    public void finishLoad() {
        if (currentBook == null && !bookCollections.isEmpty()) {
            currentBook = bookCollections.get(0);
        }
    }

    // Each book takes the settings of its collection that it does not set itself
    public void updateSettings() {
        for (Book collection : bookCollections) {
            for (Chapter book : collection.getBooks()) {
                for (String name : collection.getSettings().keySet()) {
                    book.getSettings().putIfAbsent(name, collection.getSettings().get(name));
                }
            }
        }
    }
}
