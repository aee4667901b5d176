package model;

// What a media clip is made from and where it is written: the source's audio, the part of it
// [startMs, endMs] for an audio clip, the pictures shown for a video clip
public class MediaRequest {

    private final String sourcePath;
    private final String outputPath;
    private final long startMs;
    private final long endMs;
    private ImageList images;

    // An audio clip: [startMs, endMs] of the source
    public MediaRequest(String sourcePath, String outputPath, long startMs, long endMs) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    // A video clip: the pictures over the source's audio
    public MediaRequest(String sourcePath, String outputPath, ImageList images) {
        this(sourcePath, outputPath, 0, 0);
        this.images = images;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public boolean hasImages() {
        return images != null && !images.isEmpty();
    }

    public ImageList getImages() {
        return images;
    }
}
