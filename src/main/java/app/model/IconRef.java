package app.model;

// An icon of the app: the path of its image in the assets
public class IconRef {

    private final String resourceId;

    public IconRef(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
