package model;

// The verses at the current position of the text, where annotations and videos placed before or after a verse are written
public class Placements extends VerseRange {

    public Placements(String verse) {
        super(verse);
    }
}
