package media;

import format.Formatter;

import model.BookLocator;

// A place in the text where a media item belongs: the reference text as read
// from the configuration, parsed into a locator on first use
public class MediaCache {

    private final String text;
    private Formatter section = Formatter.AFTER;
    private BookLocator parsed;

    public MediaCache(String text) {
        this.text = text;
    }

    public MediaCache(String text, Formatter section) {
        this.text = text;
        this.section = section;
    }

    public String getText() {
        return text;
    }

    // True when the place is given as a Bible reference
    public boolean isReference() {
        return text != null && !text.trim().isEmpty();
    }

    public boolean hasParsed() {
        return parsed != null;
    }

    public BookLocator getParsed() {
        return parsed;
    }

    public void setParsed(BookLocator parsed) {
        this.parsed = parsed;
    }

    // Where the media is written relative to the verse
    public Formatter getSection() {
        return section;
    }

    public void setSection(Formatter section) {
        this.section = section;
    }

    // The reference the media is placed at (parsed and kept on first use)
    public BookLocator getPayload() {
        if (parsed == null && isReference()) {
            parsed = new BookLocator(text.trim());
        }
        return parsed;
    }
}
