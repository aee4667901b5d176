package model;

// A cross reference (\x ... \x*), shown in a popup from its X-n link
public class Crossref extends Source {

    public Crossref(String text, Chapter chapter) {
        super(text, chapter);
    }
}
