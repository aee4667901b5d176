package rss;

// Told how the reading of a feed went
public interface LoadListener {

    /**
     * Receives the feed item whose entries were read.
     */
    void onSuccess(FeedItem item);

    void onFailure(String reason);

    void log(String message);
}
