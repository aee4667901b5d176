package app.media.composer;

import app.ui.OnTapListener;

// Finds the file of a media request on the device; progress is told while it searches
public interface MediaResolver {

    /**
     * Gives the file's path for the request; progress is told meanwhile
     */
    String findAudioFile(FileRequest request, OnTapListener progress);

    String findVideoFile(FileRequest request, OnTapListener progress);
}
