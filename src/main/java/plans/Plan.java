package plans;

import common.ImageInfo;
import common.TextMap;

// A reading plan the app offers: its title by language, its number of days and the file that holds it
public class Plan {

    private final String id;
    private final TextMap title = new TextMap();
    private final ImageInfo imageInfo = new ImageInfo();
    private int days;
    private String filename;

    public Plan(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public TextMap getTitle() {
        return title;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public int getDays() {
        return days;
    }

    public String getFilename() {
        return filename;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
