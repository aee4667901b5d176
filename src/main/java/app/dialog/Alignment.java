package app.dialog;

// How the message dialog shows its progress bar: only once progress is reported, or running from the start
public enum Alignment {
    NONE,
    INDETERMINATE
}
