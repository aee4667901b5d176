package reference;

// A verse (e.g. "3") or verse range (e.g. "3-5") of a selected text
public class TextSpan {

    private final String verse;

    public TextSpan(String verse) {
        this.verse = verse;
    }

    public String getVerse() {
        return verse;
    }

    public int getStart() {
        return number(verse, 0);
    }

    public int getEnd() {
        int dash = verse.indexOf('-');
        return dash >= 0 ? number(verse, dash + 1) : getStart();
    }

    // True when the verse (or range) shares a verse with this span
    public boolean overlaps(String other) {
        TextSpan span = new TextSpan(other);
        return span.getStart() <= getEnd() && getStart() <= span.getEnd();
    }

    // The number at the start of text, skipping spaces (0 when none)
    private static int number(String text, int from) {
        int i = from;
        while (i < text.length() && text.charAt(i) == ' ') {
            i++;
        }
        int value = 0;
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            value = value * 10 + (text.charAt(i) - '0');
            i++;
        }
        return value;
    }
}
