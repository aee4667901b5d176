package app.resource;

import model.BookLocator;
import model.ChapterSelector;

// A resource entry linked to a reference: the text is shown after the verse
public class Annotation {

    private final BookLocator reference;
    private final ChapterSelector selector;

    public Annotation(BookLocator reference, ChapterSelector selector) {
        this.reference = reference;
        this.selector = selector;
    }

    public BookLocator getReference() {
        return reference;
    }

    // The tokens of the entry's text
    public ChapterSelector getSelector() {
        return selector;
    }
}
