package model;

// A folder the reader chose, such as where the audio files are; not set until chosen
public class FolderSetting {

    private String path;

    public boolean isSet() {
        return path != null && !path.isEmpty();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
