package app.media.composer;

// Where the playing of a sound stands, as a PlayPauseButton shows it
public enum AudioState {
    PAUSED,
    PLAYING,
    /**
     * Play has been asked for but the sound has not started
     */
    PREPARING
}
