package app.model;

// An audio source: where its files are, and the folder or URL their paths are relative to
public class PermissionRequest {

    private final SourceKind sourceKind;
    private final String basePath;

    public PermissionRequest(SourceKind sourceKind, String basePath) {
        this.sourceKind = sourceKind;
        this.basePath = basePath;
    }

    public SourceKind getSourceKind() {
        return sourceKind;
    }

    public String getBasePath() {
        return basePath;
    }

    // Files in a folder of the device are read through the media permissions
    public boolean needsMediaAccess() {
        return sourceKind == SourceKind.FOLDER;
    }

    // Downloaded files are written to the device's storage
    public boolean needsStorageWrite() {
        return sourceKind == SourceKind.DOWNLOAD;
    }
}
