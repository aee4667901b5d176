/*
 * Holds one picture file name; any() treats a null name and an empty one alike, as unset.
 */
package settings;

// The picture of a plan
public class ExtraFlags {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean any() {
        return fileName != null && !fileName.isEmpty();
    }
}
