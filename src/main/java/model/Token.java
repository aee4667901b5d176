package model;

// One marked piece of a chapter's text: a marker (such as p, s, q1, v, c), its number
// (the verse or chapter number, if any) and the text that follows it, inline markup included
public class Token {

    private final String marker;
    private final String number;
    private String text;

    public Token(String marker, String number, String text) {
        this.marker = marker != null ? marker : "";
        this.number = number != null ? number : "";
        this.text = text != null ? text : "";
    }

    // A copy of the token
    public Token(Token token) {
        this(token.marker, token.number, token.text);
    }

    public String getMarker() {
        return marker;
    }

    public String getTag() {
        return getMarker();
    }

    // The verse or chapter number given after the marker, or ""
    public String getNumber() {
        return number;
    }

    public String getValue() {
        return getNumber();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    // Whether the marker is followed by text
    public boolean isText() {
        return !text.isEmpty();
    }

    // Whether the text holds more than white space
    public boolean hasContent() {
        return !text.trim().isEmpty();
    }

    public boolean hasText() {
        return hasContent();
    }

    // Whether the marker runs on inside a paragraph (a verse number, a character style) rather than starting a block
    public boolean isInline() {
        return marker.equals("v") || marker.equals("vp") || marker.startsWith("+") || marker.endsWith("*");
    }

    // The style the marker is shown in: the marker without the + of a nested character style
    public String getStyleName() {
        return marker.startsWith("+") ? marker.substring(1) : marker;
    }

    @Override
    public String toString() {
        return "\\" + marker + (number.isEmpty() ? "" : " " + number) + (text.isEmpty() ? "" : " " + text);
    }
}
