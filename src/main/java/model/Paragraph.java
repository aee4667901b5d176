package model;

// A chapter of another book of the collection shown beside the main text (parallel text, verse by verse)
public class Paragraph {

    private final Book book;
    private final Chapter chapter;
    private final Passage paragraph;
    private int startIndex;

    public Paragraph(Book book, Chapter chapter, Passage paragraph) {
        this.book = book;
        this.chapter = chapter;
        this.paragraph = paragraph;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public Passage getParagraph() {
        return paragraph;
    }

    // True while tokens are left from the start index on
    public boolean hasContent() {
        // False when there is no chapter or no tokens. startIndex starts at 0, so a chapter with
        // tokens has content until the index reaches their count.
        return paragraph != null && paragraph.getTokens() != null && startIndex < paragraph.getTokens().size();
    }

    // The index of the first token not yet written
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
}
