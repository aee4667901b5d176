package app.plan;

// The kinds of line in a day of a reading plan
public enum ItemType {
    REFERENCE,
    HEADING,
    NOTES
}
