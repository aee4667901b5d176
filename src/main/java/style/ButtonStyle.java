package style;

// How a PlayPauseButton draws its play and pause images
public enum ButtonStyle {
    ARROW,          // the bare play arrow and pause bars
    FILLED_CIRCLE,  // cut out of a filled circle
    OUTLINE_CIRCLE  // inside a ring
}
