/*
 * Holds one audio file's description: a main filename given at construction and replaceable later,
 * an id, source, length, size, volume, licence and a map of other filenames. Values are set one at
 * a time through setters; of these, only the filename, source, length and filename map are read
 * back here.
 */
package common;

import java.util.LinkedHashMap;
import java.util.Map;

// An audio file and what the app needs to play it
public class AudioFile {

    private String id;
    private String filename;
    private String source;
    private int length;
    private long size;
    /**
     * Starts at 100 unless setVolume changes it.
     */
    private int volume = 100;
    private String license;
    // other names of the file, each marked when it is the obfuscated copy
    private final Map<String, Boolean> filenames = new LinkedHashMap<>();

    public AudioFile(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String getSource() {
        return source;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the live map in insertion order, not a copy.
     */
    public Map<String, Boolean> getFilenames() {
        return filenames;
    }

    /**
     * A filename added again keeps its first place in the map but takes the new flag.
     */
    public void addFilename(String filename, boolean obfuscated) {
        filenames.put(filename, obfuscated);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
