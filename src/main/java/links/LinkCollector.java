package links;

import java.util.ArrayList;
import java.util.List;

import model.BookLocator;

/**
 * Collects the Bible references found while linking a text. Book names that
 * match no book are kept as categories: their abbreviations are tried in
 * later passes (see setLast). When collecting (for a search) the references
 * are only gathered, with the ids of their books.
 */
public class LinkCollector {

    private final List<BookLocator> locators = new ArrayList<>();
    private final List<String> references = new ArrayList<>();
    private final List<String> unresolvedBooks = new ArrayList<>();
    private boolean enabled;
    private boolean collecting;
    private boolean retrying;
    private boolean last;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCollecting(boolean collecting) {
        this.collecting = collecting;
    }

    // Marks a pass with the abbreviations of a category; last is true for its final pattern
    public void setLast(boolean last) {
        this.retrying = true;
        this.last = last;
    }

    // Records a reference found in the text
    public void addLocator(BookLocator locator) {
        if (locator == null || (!enabled && !collecting)) {
            return;
        }
        locators.add(locator);
        String bookId = locator.getBookId();
        if (collecting && bookId != null && !bookId.isEmpty() && !references.contains(bookId)) {
            references.add(bookId);
        }
    }

    public void add(BookLocator locator) {
        addLocator(locator);
    }

    public List<BookLocator> getLocators() {
        return locators;
    }

    // True when references were found, or names that look like books
    public boolean hasLinks() {
        return !locators.isEmpty() || !unresolvedBooks.isEmpty();
    }

    // The ids of the books of the collected references
    public List<String> getReferences() {
        return references;
    }

    public boolean hasReferences() {
        return !references.isEmpty() || !unresolvedBooks.isEmpty();
    }

    // The book names that matched no book; more may be added
    public List<String> getUnresolvedBooks() {
        return unresolvedBooks;
    }

    // The names whose abbreviations are tried again (the unresolved book names)
    public List<String> getCategories() {
        return unresolvedBooks;
    }

    // Unresolved names are not recorded in the abbreviation passes
    public boolean isIgnoringUnresolved() {
        return retrying;
    }

    // A reference without a book name belongs to the current book, except
    // while collecting and before the last pattern of an abbreviation pass
    public boolean allowsImplicitBook() {
        return !collecting && (!retrying || last);
    }
}
