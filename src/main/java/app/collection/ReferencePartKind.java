package app.collection;

// What the title of a resource block shows: the reference, a custom text
// (where %reference% stands for the reference) or the collection's title
public enum ReferencePartKind {
    REFERENCE,
    CUSTOM,
    COLLECTION_TITLE
}
