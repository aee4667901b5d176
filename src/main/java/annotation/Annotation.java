package annotation;

import format.Formatter;

import model.BookLocator;

// An annotation of a section: a label shown at a verse, before or after it
// (or at the top or bottom of the chapter)
public class Annotation {

    private final Formatter position;
    private final BookLocator target;
    private final String label;

    public Annotation(Formatter position, BookLocator target, String label) {
        this.position = position;
        this.target = target;
        this.label = label;
    }

    public Formatter getPosition() {
        return position;
    }

    // The verse the annotation belongs to
    public BookLocator getTarget() {
        return target;
    }

    public boolean hasLabel() {
        return label != null && !label.isEmpty();
    }

    public String getLabel() {
        return label;
    }
}
