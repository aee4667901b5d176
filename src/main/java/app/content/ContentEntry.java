package app.content;

import app.model.IconRef;

import java.util.HashMap;
import java.util.Map;

// An entry of the app's contents: the page it opens, its label by language, its icon
public class ContentEntry {

    private final ContentType type;
    private final Map<String, String> labels = new HashMap<>();
    private final Icon icon;
    private final Target target;

    public ContentEntry(ContentType type, Icon icon, Target target) {
        this.type = type;
        this.icon = icon;
        this.target = target;
    }

    public ContentType getType() {
        return type;
    }

    // The label in the language, else the English one
    public String getLabel(String language) {
        String label = labels.get(language);
        return label != null ? label : labels.get("en");
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public boolean hasIcon() {
        return icon != null;
    }

    public Icon getIcon() {
        return icon;
    }

    public Target getTarget() {
        return target;
    }

    // An entry's icon: its images by size ("24x24"), and the one to use for other sizes
    public static class Icon {
        private final Map<String, IconRef> sizes = new HashMap<>();
        private final IconRef defaultIcon;

        public Icon(IconRef defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public Map<String, IconRef> getSizes() {
            return sizes;
        }

        // The image of that size, or null
        public IconRef getSized(int width, int height) {
            return sizes.get(width + "x" + height);
        }

        public IconRef getDefault() {
            return defaultIcon;
        }
    }

    // What an entry opens: a page of its type, or (exact) the one page at the path
    public static class Target {
        private final String path;
        private final boolean exact;

        public Target(String path, boolean exact) {
            this.path = path;
            this.exact = exact;
        }

        public String getPath() {
            return path;
        }

        public boolean isExact() {
            return exact;
        }
    }
}
