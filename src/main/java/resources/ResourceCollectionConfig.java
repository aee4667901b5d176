package resources;

// Whether a book collection offers a resource collection and shows it
public class ResourceCollectionConfig {

    private final String id;
    private boolean available = true;
    private boolean displayed;

    public ResourceCollectionConfig(String id) {
        this.id = id;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
