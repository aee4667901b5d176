package model;

// How finely the text of a verse is split for audio highlighting
public enum LevelType {
    NONE,
    PHRASE_LEVEL,
    VERSE_LEVEL
}
