/*
 * Holds a station's id, fixed when it is built, and its name, stream address and image file name,
 * which stay null until their setters are called.
 */
package radio;

// A radio station the app can play
public class RadioStation {

    private final String id;
    private String name;
    private String streamUrl;
    private String imageFilename;

    public RadioStation(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }
}
