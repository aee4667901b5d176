/*
 * Holds one collection's annotations for a chapter in the order they were added, so a caller can
 * add entries, check isEmpty to skip the group, then iterate them.
 */
package app.resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// The annotations of one resource collection for a chapter
public class AnnotationGroup implements Iterable<Annotation> {

    private final String collectionId;
    /**
     * Duplicates are kept; nothing is sorted.
     */
    private final List<Annotation> annotations = new ArrayList<>();

    public AnnotationGroup(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void add(Annotation annotation) {
        annotations.add(annotation);
    }

    public boolean isEmpty() {
        return annotations.isEmpty();
    }

    @Override
    public Iterator<Annotation> iterator() {
        // Iterates the group's own list, so adding during iteration throws
        // ConcurrentModificationException.
        return annotations.iterator();
    }
}
