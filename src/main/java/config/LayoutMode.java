package config;

// How the verses of a chapter are laid out
public enum LayoutMode {
    DEFAULT,
    VERSE_BY_VERSE
}
