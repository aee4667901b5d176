package annotation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// The style sinks of a chapter by verse: the highlight of each verse and its
// bookmarks and notes. Iterating gives all the sinks added with add().
public class StyleIndex implements Iterable<StyleSink> {

    private final AnnotationList items = new AnnotationList();
    private final Map<String, StyleSink> verseStyles = new HashMap<>();
    private final Map<String, StyleIndex> annotations = new HashMap<>();
    private final Map<String, StyleIndex> crossReferences = new HashMap<>();

    public void add(StyleSink sink) {
        items.add(sink);
    }

    public boolean isEmpty() {
        return items.isEmpty() && verseStyles.isEmpty() && annotations.isEmpty() && crossReferences.isEmpty();
    }

    // Sets the style of the sink's verse (one per verse, the last one wins)
    public void setVerseStyle(StyleSink sink) {
        verseStyles.put(sink.getVerse(), sink);
    }

    public void addAnnotation(StyleSink sink) {
        addTo(annotations, sink);
    }

    public void addCrossReference(StyleSink sink) {
        addTo(crossReferences, sink);
    }

    // The style of the verse, or null when it has none
    public StyleSink getVerseStyle(String verse) {
        return verseStyles.get(verse);
    }

    // The bookmarks of the verse, or null when it has none
    public StyleIndex getAnnotations(String verse) {
        return annotations.get(verse);
    }

    // The notes of the verse, or null when it has none
    public StyleIndex getCrossReferences(String verse) {
        return crossReferences.get(verse);
    }

    @Override
    public Iterator<StyleSink> iterator() {
        return items.iterator();
    }

    private static void addTo(Map<String, StyleIndex> map, StyleSink sink) {
        StyleIndex list = map.get(sink.getVerse());
        if (list == null) {
            list = new StyleIndex();
            map.put(sink.getVerse(), list);
        }
        list.add(sink);
    }
}
