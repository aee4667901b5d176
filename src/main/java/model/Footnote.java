package model;

import book.AudioAction;

import common.AudioFile;

import java.util.ArrayList;
import java.util.List;

// A footnote (\f or \ef) with its caller; the audio of a chapter uses it too, with its files and phrases
public class Footnote extends Source {

    private final String marker;
    private final List<FieldValue> files = new ArrayList<>();
    private final FileNames fileNames = new FileNames();
    private final AudioFile backgroundAudio = new AudioFile(null);
    private String category = "";
    private String duration;
    private AudioAction audioAction;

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

    // How long a page is shown, in seconds
    public void setDuration(String duration) {
        this.duration = duration;
    }

    // Adds an audio file, such as the recording of a sentence of a page
    public FieldValue addAudioFile(String filename) {
        FieldValue file = new FieldValue(filename);
        files.add(file);
        return file;
    }

    // The music played behind a page
    public AudioFile getBackgroundAudio() {
        return backgroundAudio;
    }

    public void setAudioAction(AudioAction audioAction) {
        this.audioAction = audioAction;
    }

    // A volume written as a ratio, such as 0.5; 0 when it is no number
    public double parseVolume(String volume) {
        try {
            return Double.parseDouble(volume);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
