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
}
