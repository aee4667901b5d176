package library;

// The format of a book's text file
public enum BookFormat {
    SFM,
    HTML
}
