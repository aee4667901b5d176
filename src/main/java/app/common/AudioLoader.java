package app.common;

// Loads the app's audio; the app holds one
public class AudioLoader {
}
