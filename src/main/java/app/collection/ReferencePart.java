package app.collection;

// Something that gives the title of a resource block (a resource collection)
public interface ReferencePart {

    ReferencePartKind getType();

    // The custom title, used with CUSTOM
    String getCustomText();

    // The collection's title, used with COLLECTION_TITLE
    String getCollectionTitle();
}
