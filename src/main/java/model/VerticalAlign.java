package model;

// Where a text block's lines stand in its image: at their own top, centred, or at the bottom
public enum VerticalAlign {
    /**
     * NONE places the lines at their own top; it does not mean unaligned.
     */
    NONE,
    CENTER,
    BOTTOM
}
