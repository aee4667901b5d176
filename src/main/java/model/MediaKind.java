package model;

// The kinds of media file the app looks for
public enum MediaKind {
    AUDIO,
    VIDEO
}
