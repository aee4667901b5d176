package model;

import java.util.LinkedHashMap;

// The tabs a book is shown in, by tab type: each tab is the book in another form
public class BookTabs extends LinkedHashMap<String, Chapter> {

    private final String bookId;

    public BookTabs(String bookId) {
        this.bookId = bookId;
    }

    public Chapter addTab(String type) {
        Chapter tab = new Chapter(bookId);
        put(type, tab);
        return tab;
    }
}
