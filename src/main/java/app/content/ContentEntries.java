package app.content;

import java.util.ArrayList;

// The entries of the app's contents, in order; the bottom navigation shows the first ones
public class ContentEntries extends ArrayList<ContentEntry> {

    public boolean hasItems() {
        return !isEmpty();
    }
}
