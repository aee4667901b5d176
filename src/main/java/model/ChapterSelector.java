package model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

// The tokens of a chapter, or of a part of it (a verse range, a sidebar, a note), in reading order
public class ChapterSelector extends ArrayList<Token> {

    public static final String PARAGRAPH = "Paragraph";

    private static final Pattern WORD_TIMING = Pattern.compile("\\\\w [^\\\\]*\\|[^\\\\]*\\btim(e|ing)\\b");

    private final String type;

    public ChapterSelector() {
        this(PARAGRAPH);
    }

    // A list of another kind, such as "Sidebar"
    public ChapterSelector(String type) {
        this.type = type;
    }

    public ChapterSelector(Collection<Token> tokens) {
        this();
        addAll(tokens);
    }

    public String getType() {
        return type;
    }

    public boolean isType(String type) {
        return this.type.equals(type);
    }

    public boolean hasVerses() {
        for (Token token : this) {
            if (token.getMarker().equals("v")) {
                return true;
            }
        }
        return false;
    }

    // Whether a text holds a footnote, an end note or a cross reference
    public boolean hasNotes() {
        for (Token token : this) {
            String text = token.getText();
            if (text.contains("\\f ") || text.contains("\\fe ") || text.contains("\\ef ") || text.contains("\\x ") || text.contains("\\ex ")) {
                return true;
            }
        }
        return false;
    }

    // Whether a word (\w ...\w*) carries a time attribute for word-by-word audio highlighting
    public boolean hasWordTiming() {
        for (Token token : this) {
            if (WORD_TIMING.matcher(token.getText()).find()) {
                return true;
            }
        }
        return false;
    }

    // The last token, or null
    public Token getLast() {
        return isEmpty() ? null : get(size() - 1);
    }

    // The last verse number in the list, or ""
    public String getLastVerse() {
        for (int index = size() - 1; index >= 0; index--) {
            if (get(index).getMarker().equals("v")) {
                return get(index).getNumber();
            }
        }
        return "";
    }
}
