package output;

// What a page is written for
public enum OutputFormat {
    APP,            // the app's own web view
    HTML,           // an exported web site
    EPUB,           // an exported e-book
    PARTIAL_HTML    // a piece of a page, without head and body
}
