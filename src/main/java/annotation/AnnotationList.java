/*
 * An ordered list of style sinks; StyleIndex holds one, adding to it and iterating over it.
 */
package annotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Style sinks in the order they were added
public class AnnotationList implements Iterable<StyleSink> {

    /**
     * Duplicates and nulls are kept as given, in the order they were added.
     */
    private final List<StyleSink> items = new ArrayList<>();

    public void add(StyleSink item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<StyleSink> iterator() {
        return items.iterator();
    }
}
