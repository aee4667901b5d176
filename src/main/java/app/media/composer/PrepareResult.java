package app.media.composer;

// Why an audio file could not be made ready to play
public enum PrepareResult {
    NONE,
    FILE_NOT_FOUND
}
