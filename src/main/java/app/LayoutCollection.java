/*
 * Ties a collection id to its role in one layout, plus an optional image that starts null and is
 * set after construction.
 */
package app;

import common.ImageInfo;

// A book collection as one layout shows it
public class LayoutCollection {

    private final LayoutCollectionType type;
    private final String id;
    private ImageInfo image;

    public LayoutCollection(LayoutCollectionType type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ImageInfo getImage() {
        return image;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }
}
