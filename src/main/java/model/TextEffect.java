package model;

// What is drawn behind a text block's letters: nothing, a shadow, or a glow
public enum TextEffect {
    NONE,
    SHADOW,
    GLOW
}
