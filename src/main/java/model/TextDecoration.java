package model;

// The lines drawn with a text block's text
public enum TextDecoration {
    NONE
}
