package media;

import common.MediaType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// The media items (highlights, videos) that apply to the page being rendered;
// they decide which styles and scripts the page needs
public class CssSheet implements Iterable<MediaItem> {

    private final List<MediaItem> items = new ArrayList<>();

    public void add(MediaItem item) {
        if (item != null && !items.contains(item)) {
            items.add(item);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    // True when one of the items is an HLS stream, so the page needs hls.js
    public boolean isHlsEnabled() {
        for (MediaItem item : items) {
            if (item.getType() == MediaType.HLS_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<MediaItem> iterator() {
        return items.iterator();
    }
}
