package model;

import java.util.ArrayList;
import java.util.List;

// A footnote (\f or \ef) with its caller; the audio of a chapter uses it too, with its files and phrases
public class Footnote extends Source {

    private final String marker;
    private final List<FieldValue> files = new ArrayList<>();
    private final FileNames fileNames = new FileNames();
    private String category = "";

    public Footnote(String marker, String text, Chapter chapter) {
        super(text, chapter);
        this.marker = (marker != null) ? marker : "";
    }

    // The audio (and phrases) of a chapter of this book
    public Footnote(Chapter chapter) {
        this("", "", chapter);
    }

    // The caller shown in the text, e.g. "a" or "*"
    public String getMarker() {
        return marker;
    }

    public void setCategory(String category) {
        this.category = (category != null) ? category : "";
    }

    public boolean hasAudio() {
        return !files.isEmpty();
    }

    public boolean hasMultipleFiles() {
        return files.size() > 1;
    }

    public List<FieldValue> getFiles() {
        return files;
    }

    // The first audio file, or null
    public FieldValue getFile() {
        return files.isEmpty() ? null : files.get(0);
    }

    // The timed phrases of the audio
    public FileNames getFileNames() {
        return fileNames;
    }
}
