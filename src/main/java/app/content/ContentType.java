package app.content;

// The kinds of page an entry of the app's contents opens
public enum ContentType {
    FEED
}
