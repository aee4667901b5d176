/*
 * Five named constants of this enum, with no fields or methods.
 */
package settings;

public enum PageTransitionStyle {
    FADE,
    ZOOM,
    DEPTH,
    SLIDE_OVER,
    FLOW
}
