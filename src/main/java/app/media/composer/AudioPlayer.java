package app.media.composer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Plays one audio file at a time, from the assets, a file or a stream URL
public class AudioPlayer {

    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    private String errorMessage;
    // The assets still to play, one after another
    private final List<String> queue = new ArrayList<>();

    // Loads an asset; false (with the error message) when it cannot be played
    public boolean loadAsset(AssetManager assets, String path) {
        try (AssetFileDescriptor file = assets.openFd(path)) {
            player.reset();
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return prepare();
        } catch (IOException | RuntimeException e) {
            return fail(e);
        }
    }

    // Stops what plays and plays the assets one after another, leaving out those that cannot be played
    public void playAssets(AssetManager assets, List<String> paths) {
        queue.clear();
        queue.addAll(paths);
        player.reset();
        prepared = false;
        player.setOnCompletionListener(done -> playNext(assets));
        playNext(assets);
    }

    private void playNext(AssetManager assets) {
        while (!queue.isEmpty()) {
            if (loadAsset(assets, queue.remove(0))) {
                start();
                return;
            }
        }
    }

    public boolean loadFile(Context context, String path) {
        return load(path);
    }

    public boolean loadUrl(String url) {
        return load(url);
    }

    private boolean load(String source) {
        try {
            player.reset();
            player.setDataSource(source);
            return prepare();
        } catch (IOException | RuntimeException e) {
            return fail(e);
        }
    }

    private boolean prepare() throws IOException {
        player.prepare();
        prepared = true;
        errorMessage = null;
        return true;
    }

    private boolean fail(Exception e) {
        prepared = false;
        errorMessage = e.getMessage();
        return false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    // Why the last file could not be loaded
    public PrepareResult getFailure() {
        return prepared ? PrepareResult.NONE : PrepareResult.FILE_NOT_FOUND;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    public void start() {
        player.start();
    }

    public void release() {
        player.release();
    }
}
