package format;

// Where extra content (plan progress, notes, videos, annotations) is written
// relative to a chapter or a verse
public enum Formatter {
    TOP,
    BEFORE,
    AFTER,
    BOTTOM
}
