/*
 * Content fragment that shows one feed in its web view. newInstance stores the feed id in the
 * arguments. reloadContent then looks the id up among the app's feeds, sets the header and hands
 * the item to a FeedFetcher with a listener. On load, the listener renders the feed to HTML and
 * passes it to the web view; on failure, it shows the reason as a message. Links in the page open
 * through openLink, and onAttach requires the host activity to implement NavigationListener.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import app.content.ContentType;

import app.feed.FeedFetcher;

import app.feeddata.FeedItem;
import app.feeddata.FeedRenderer;
import app.feeddata.LoadListener;

public class FeedFragment extends ContentFragment {
    private FeedItem feedItem;

    private void loadFeed() {
        // feedItem is only reassigned when arguments exist, and find may return null; while
        // feedItem is null nothing is fetched and the page stays empty.
        BaseBundle args = getArguments();
        if (args != null) {
            String id = args.getString("id");
            feedItem = getAppComponent().getFeeds().find(id);
        }
        if (feedItem != null) {
            setHeader(ContentType.FEED, feedItem.getTitle());
            FeedFetcher fetcher = new FeedFetcher();
            LoadListener listener = new LoadListener() {
                @Override
                public void onLoaded(FeedItem feed) {
                    // the page was left before the feed came
                    if (!hasWebView()) {
                        return;
                    }
                    FeedRenderer renderer = new FeedRenderer(getAppComponent());
                    // A new renderer is built for each load, and its HTML string is handed to
                    // evaluateScript.
                    String html = renderer.render(feed);
                    getWebView().evaluateScript(html);
                }

                @Override
                public void onFailure(String reason) {
                    // The failure text from the fetcher is shown to the user unchanged.
                    showMessage(reason);
                }

                @Override
                public void log(String message) {

                }
            };
            fetcher.fetch(feedItem, listener);
        }

    }

    /**
     * Stores the id under the key "id", which loadFeed reads back.
     */
    public static FeedFragment newInstance(String id) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultTab() {
        return 9;
    }

    @Override
    protected void reloadContent() {
        loadFeed();
    }

    @Override
    protected void onActionClicked(String url) {
        openLink(url);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                // A host activity that does not implement NavigationListener fails here with a
                // ClassCastException whose message names the expected interface.
                menuListener = (NavigationListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnBottomNavigationMenuListener");
            }
        }
    }
}
