package images;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// A list of images shown together with one CSS class (e.g. "illustration")
public class IllustrationList implements Iterable<ImageEntry> {

    private final String cssClass;
    private final List<ImageEntry> entries = new ArrayList<>();

    public IllustrationList(String cssClass) {
        this.cssClass = cssClass;
    }

    public void add(ImageEntry entry) {
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    // The image with the file name, ignoring case and any folder, or null
    public ImageEntry find(String name) {
        if (name == null) {
            return null;
        }
        String wanted = baseName(name);
        for (ImageEntry entry : entries) {
            if (entry.getFileName() != null && baseName(entry.getFileName()).equalsIgnoreCase(wanted)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public Iterator<ImageEntry> iterator() {
        return entries.iterator();
    }

    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1).trim();
    }
}
