package model;

// The source text of a note (with its USFM markers, such as \ft or \xt) and the book it is in
public class Source {

    private final String text;
    private final Chapter chapter;

    public Source(String text, Chapter chapter) {
        this.text = (text != null) ? text : "";
        this.chapter = chapter;
    }

    public String getText() {
        return text;
    }

    // The book of the Bible the note is in
    public Chapter getChapter() {
        return chapter;
    }
}
