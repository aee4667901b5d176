package model;

// How a notification shows its spec: big text, a big picture, a progress bar, or title and text drawn as a picture
public enum NotificationStyle {
    DEFAULT,
    CUSTOM,
    PICTURE,
    PROGRESS
}
