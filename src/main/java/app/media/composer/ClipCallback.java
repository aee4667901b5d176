package app.media.composer;

// What MediaComposer reports while it makes a clip and when it is done
public interface ClipCallback {

    void onSuccess(String message);

    void onFailure(String message);

    /**
     * Called while the clip is made, with a message and seconds
     */
    void onProgress(String message, int seconds);
}
