package common;

import util.EnumUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// The kinds of media the app shows or plays: files known by their extension
// and the kinds of video (a film, a file or an online service)
public enum MediaType {
    IMAGE("jpg", "jpeg", "png", "gif", "webp", "svg"),
    AUDIO("mp3", "m4a", "wav", "ogg", "aac", "opus", "flac", "webm"),
    JESUS,
    GOSPEL_FILM,
    MP4("mp4", "m4v"),
    YOUTUBE,
    VIMEO,
    DAILY_MOTION,
    HLS_PLAYLIST("m3u8"),
    OTHER,
    NONE;

    private final List<String> extensions;

    MediaType(String... extensions) {
        this.extensions = Arrays.asList(extensions);
    }

    private boolean matches(String fileName) {
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        return dot >= 0 && extensions.contains(fileName.substring(dot + 1).trim().toLowerCase(Locale.ROOT));
    }

    // The name used in CSS classes, e.g. "daily-motion" for video-daily-motion
    public String getCssName() {
        return EnumUtils.toString(this);
    }

    public static boolean isImage(String fileName) {
        return IMAGE.matches(fileName);
    }

    public static boolean isImageFile(String fileName) {
        return isImage(fileName);
    }

    public static boolean isAudio(String fileName) {
        return AUDIO.matches(fileName);
    }

    // The type of a file by its extension: IMAGE, AUDIO, MP4, HLS_PLAYLIST, else OTHER
    public static MediaType fromFileName(String fileName) {
        for (MediaType type : values()) {
            if (type.matches(fileName)) {
                return type;
            }
        }
        return OTHER;
    }

    public static boolean isImage(MediaType type) {
        return type == IMAGE;
    }

    public static boolean isAudio(MediaType type) {
        return type == AUDIO;
    }
}
