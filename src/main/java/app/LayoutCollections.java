/*
 * An ordered list of layout collections; add creates, appends and returns one for further setup.
 */
package app;

import java.util.ArrayList;

public class LayoutCollections extends ArrayList<LayoutCollection> {

    public LayoutCollection add(LayoutCollectionType type, String id) {
        LayoutCollection collection = new LayoutCollection(type, id);
        add(collection);
        return collection;
    }
}
