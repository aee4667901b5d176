package images;

import java.util.ArrayList;
import java.util.List;

import media.MediaCache;

// An image file of the app: how it may be zoomed and the places in the text
// where it is shown
public class ImageEntry {

    private final String fileName;
    private ZoomPolicy zoom = ZoomPolicy.DEFAULT;
    private final List<MediaCache> placements = new ArrayList<>();

    public ImageEntry(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public ZoomPolicy getZoom() {
        return zoom;
    }

    public boolean hasPlacements() {
        return !placements.isEmpty();
    }

    public List<MediaCache> getPlacements() {
        return placements;
    }

}
