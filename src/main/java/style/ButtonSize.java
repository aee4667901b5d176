package style;

// The size of a PlayPauseButton: 48 dp, or 72 dp large
public enum ButtonSize {
    NORMAL,
    LARGE
}
