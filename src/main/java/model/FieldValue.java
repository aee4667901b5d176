package model;

// The value of a field of the book, such as its language or one audio file of a chapter
public class FieldValue {

    private final String value;
    // An audio file's copy on the device once found, its stream URL and where its playing stopped (ms)
    private String localPath;
    private boolean cached;
    private String url;
    private int position;
    private String sentenceId;
    private String license;

    public FieldValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    // A file named with its folder ("audio/JHN-01.mp3") is found on its source's server, from the source's base URL
    public boolean isRemote() {
        return hasValue() && value.contains("/");
    }

    public String getRelativePath() {
        return value;
    }

    public String getFileName() {
        return util.StringUtils.getFileName(value);
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getCachedPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean hasStreamUrl() {
        return url != null;
    }

    public String getStreamUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    // The sentence of a page an audio file reads
    public void setSentenceId(String sentenceId) {
        this.sentenceId = sentenceId;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
