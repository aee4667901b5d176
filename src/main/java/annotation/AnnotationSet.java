package annotation;

// The user's annotations of one chapter: highlights, bookmarks and notes
public class AnnotationSet {

    private final StyleIndex index = new StyleIndex();

    // Bookmarks and notes are shown as icons, so they use no highlight style
    public void addBookmark(String verse, String text) {
        index.addAnnotation(new StyleSink(verse, 0, text));
    }

    public void addNote(String verse, String text) {
        index.addCrossReference(new StyleSink(verse, 0, text));
    }

    public boolean isEmpty() {
        return index.isEmpty();
    }

    // The annotations by verse, as the renderer reads them
    public StyleIndex getStyleIndex() {
        return index;
    }
}
