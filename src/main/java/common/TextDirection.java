package common;

import app.util.TextAlignment;
import app.view.VerseMarkerType;

import styles.StyleSheet;

/**
 * The direction a text is written in. A collection or a book can give its direction
 * settings too: how verse numbers are marked and aligned, and the style rules of its own.
 * LEFT_TO_RIGHT, RIGHT_TO_LEFT and NONE are the plain directions.
 */
public class TextDirection {

    public static final TextDirection LEFT_TO_RIGHT = new TextDirection("ltr");
    public static final TextDirection RIGHT_TO_LEFT = new TextDirection("rtl");
    // No direction of its own: the text takes the one of what holds it
    public static final TextDirection NONE = new TextDirection("");

    private final TextDirection direction;
    private final String cssName;
    private final VerseMarkerType markerType;
    private final TextAlignment alignment;
    private final StyleSheet cssRules;

    private TextDirection(String cssName) {
        this.direction = this;
        this.cssName = cssName;
        this.markerType = VerseMarkerType.DEFAULT;
        this.alignment = TextAlignment.DEFAULT;
        this.cssRules = null;
    }

    // A text's direction with its settings; cssRules may be null
    public TextDirection(TextDirection direction, VerseMarkerType markerType, TextAlignment alignment,
            StyleSheet cssRules) {
        this.direction = direction.getDirection();
        this.cssName = direction.getCssName();
        this.markerType = markerType != null ? markerType : VerseMarkerType.DEFAULT;
        this.alignment = alignment != null ? alignment : TextAlignment.DEFAULT;
        this.cssRules = cssRules;
    }

    // The plain direction (LEFT_TO_RIGHT, RIGHT_TO_LEFT or NONE)
    public TextDirection getDirection() {
        return direction;
    }

    // "ltr" or "rtl", as the CSS direction property has it ("" for NONE)
    public String getCssName() {
        return cssName;
    }

    public boolean isRightToLeft() {
        return direction == RIGHT_TO_LEFT;
    }

    // Whether the text has no direction of its own
    public boolean isEmpty() {
        return direction == NONE;
    }

    public VerseMarkerType getMarkerType() {
        return markerType;
    }

    public TextAlignment getAlignment() {
        return alignment;
    }

    // The style rules that go with this text, or null
    public StyleSheet getCssRules() {
        return cssRules;
    }

    public static TextDirection fromString(String value) {
        return "rtl".equalsIgnoreCase(value) ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
    }

    @Override
    public String toString() {
        return cssName;
    }
}
