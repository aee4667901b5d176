package app.media.composer;

// Where the app's media is played from; the app holds one
public class MediaSource {
}
