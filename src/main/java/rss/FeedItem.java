package rss;

import java.util.ArrayList;
import java.util.List;

// A feed the app shows: its address, and the entries it held when last read
public class FeedItem {

    // An entry of the feed: its title, the page it links to, its text and its date as the feed gives them
    public static class Entry {
        public final String title;
        public final String link;
        public final String description;
        public final String date;

        public Entry(String title, String link, String description, String date) {
            this.title = title;
            this.link = link;
            this.description = description;
            this.date = date;
        }
    }

    private final String id;
    private String url;
    private final List<Entry> entries = new ArrayList<>();

    public FeedItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
