package model;

import java.util.ArrayList;

// The pictures of a video clip in the order they are shown
public class ImageList extends ArrayList<ImageList.Image> {

    // A picture file and how long it is shown
    public static class Image {

        private final String source;
        private final int durationMs;

        public Image(String source, int durationMs) {
            this.source = source;
            this.durationMs = durationMs;
        }

        public String getSource() {
            return source;
        }

        public int getDurationMs() {
            return durationMs;
        }
    }
}
