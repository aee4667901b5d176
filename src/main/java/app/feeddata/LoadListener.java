package app.feeddata;

import rss.FeedItem;

// Told how the reading of one of the app's feeds went: onLoaded with the feed read
public abstract class LoadListener implements rss.LoadListener {

    public abstract void onLoaded(app.feeddata.FeedItem feed);

    @Override
    public void onSuccess(FeedItem item) {
        onLoaded((app.feeddata.FeedItem) item);
    }
}
