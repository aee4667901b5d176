package storage;

// A storage folder of the device, its free space, and whether the app leaves it out
public class FolderInfo {

    private final String path;
    private final long size;
    private final boolean excluded;

    public FolderInfo(String path, long size, boolean excluded) {
        this.path = path;
        this.size = size;
        this.excluded = excluded;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isExcluded() {
        return excluded;
    }
}
