/*
 * Lists properties a marker can carry, combined in an EnumSet.
 */
package markers;

public enum MarkerProperty {
    CHARACTER_STYLING,
    INLINE,
    PARAGRAPH
}
