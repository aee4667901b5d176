package common;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// The kinds of media file the app shows or plays, known by their file extension
public enum MediaType {
    IMAGE("jpg", "jpeg", "png", "gif", "webp", "svg"),
    AUDIO("mp3", "m4a", "wav", "ogg", "aac", "opus", "flac");

    private final List<String> extensions;

    MediaType(String... extensions) {
        this.extensions = Arrays.asList(extensions);
    }

    private boolean matches(String fileName) {
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        return dot >= 0 && extensions.contains(fileName.substring(dot + 1).trim().toLowerCase(Locale.ROOT));
    }

    public static boolean isImage(String fileName) {
        return IMAGE.matches(fileName);
    }

    public static boolean isAudio(String fileName) {
        return AUDIO.matches(fileName);
    }
}
