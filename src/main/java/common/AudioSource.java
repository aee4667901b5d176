package common;

// Where the app takes a book's audio from
public class AudioSource {

    private final String id;
    private final AudioSourceType type;
    private String license;

    public AudioSource(String id, AudioSourceType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public AudioSourceType getType() {
        return type;
    }

    // The licence of the audio from this source, or null
    public String getLicense() {
        return license;
    }

    // The folder or URL the paths of its files are relative to
    public String getBasePath() {
        return "";
    }

    // Files in a folder of the device are read through the media permissions
    public boolean needsMediaAccess() {
        return type == AudioSourceType.FOLDER;
    }

    // Downloaded files are written to the device's storage
    public boolean needsStorageWrite() {
        return type == AudioSourceType.DOWNLOAD;
    }
}
