package model;

import annotation.StyleSink;

import common.MediaType;

import java.util.ArrayList;
import java.util.List;

import media.MediaItem;

// The notes and links of one rendered page. The index of each item is the n of its link id:
// F-n footnote, E-n extended note, X-n cross reference, G-n glossary entry, R-n/L-n reference,
// I-n image, B-n/N-n annotation, VIDEOn video
public class NoteRegistry {

    private final List<Footnote> footnotes = new ArrayList<>();
    private final List<Footnote> endnotes = new ArrayList<>();
    private final List<Crossref> crossReferences = new ArrayList<>();
    private final List<Integer> glossaryEntries = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private final List<StyleSink> annotations = new ArrayList<>();
    private final LocatorTable locatorTable = new LocatorTable();
    private final MediaList media = new MediaList();

    public int addFootnote(String marker, String text, Chapter chapter) {
        footnotes.add(new Footnote(marker, text, chapter));
        return footnotes.size() - 1;
    }

    public int addExtendedNote(String marker, String text, Chapter chapter) {
        endnotes.add(new Footnote(marker, text, chapter));
        return endnotes.size() - 1;
    }

    // Adds a cross reference
    public int addNote(String text, Chapter chapter) {
        crossReferences.add(new Crossref(text, chapter));
        return crossReferences.size() - 1;
    }

    // The extended note with this index (E-n), or null
    public Footnote getNote(int index) {
        return (index >= 0 && index < endnotes.size()) ? endnotes.get(index) : null;
    }

    // Adds a glossary entry (by its index in the glossary) once
    public void addGlossaryEntry(int entryIndex) {
        if (!glossaryEntries.contains(entryIndex)) {
            glossaryEntries.add(entryIndex);
        }
    }

    // Registers an image link; the same link keeps its index
    public int register(String link) {
        return indexOf(images, link);
    }

    // Registers an annotation (bookmark or note); the same annotation keeps its index
    public int register(StyleSink annotation) {
        return indexOf(annotations, annotation);
    }

    public String getImage(int index) {
        return (index >= 0 && index < images.size()) ? images.get(index) : null;
    }

    public LocatorTable getLocatorTable() {
        return locatorTable;
    }

    // The reference registered with this index, or null
    public BookLocator getLocator(int index) {
        return locatorTable.get(index);
    }

    public int getVideoIndex(MediaItem video) {
        return media.register(video);
    }

    public MediaList getMedia() {
        return media;
    }

    public boolean hasFootnotes() {
        return !footnotes.isEmpty();
    }

    public List<Footnote> getFootnotes() {
        return footnotes;
    }

    public boolean hasEndnotes() {
        return !endnotes.isEmpty();
    }

    public List<Footnote> getEndnotes() {
        return endnotes;
    }

    public boolean hasCrossReferences() {
        return !crossReferences.isEmpty();
    }

    public List<Crossref> getCrossReferences() {
        return crossReferences;
    }

    public boolean hasGlossaryEntries() {
        return !glossaryEntries.isEmpty();
    }

    public List<Integer> getGlossaryEntries() {
        return glossaryEntries;
    }

    // Forgets everything, before the page is rendered again
    public void clear() {
        footnotes.clear();
        endnotes.clear();
        crossReferences.clear();
        glossaryEntries.clear();
        images.clear();
        annotations.clear();
        locatorTable.clear();
        media.clear();
    }

    public void reset() {
        clear();
    }

    private static <T> int indexOf(List<T> list, T item) {
        int index = list.indexOf(item);
        if (index < 0) {
            list.add(item);
            index = list.size() - 1;
        }
        return index;
    }

    // The references linked from the page; equal references share an index
    public static class LocatorTable {

        private final List<BookLocator> locators = new ArrayList<>();

        public int register(BookLocator locator) {
            return indexOf(locators, locator);
        }

        public BookLocator get(int index) {
            return (index >= 0 && index < locators.size()) ? locators.get(index) : null;
        }

        public int size() {
            return locators.size();
        }

        public void clear() {
            locators.clear();
        }
    }

    // The videos of the page
    public static class MediaList {

        private final List<MediaItem> videos = new ArrayList<>();

        public int register(MediaItem video) {
            return indexOf(videos, video);
        }

        public MediaItem get(int index) {
            return (index >= 0 && index < videos.size()) ? videos.get(index) : null;
        }

        // True if a video is streamed from an HLS playlist (it needs hls.js)
        public boolean isStreaming() {
            for (MediaItem video : videos) {
                if (video.getType() == MediaType.HLS_PLAYLIST) {
                    return true;
                }
            }
            return false;
        }

        public void clear() {
            videos.clear();
        }
    }
}
