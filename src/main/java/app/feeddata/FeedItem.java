package app.feeddata;

// A feed that the app definition names: its title and address, and its entries once read
public class FeedItem extends rss.FeedItem {

    private String title;

    public FeedItem(String id) {
        super(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
