package style;

// What a marker of the text makes: a paragraph, a heading, a verse number...
public enum BlockType {
    PARAGRAPH,
    POETRY,
    LIST,               // a paragraph of a list (\li)
    LIST_ITEM,          // an item of an HTML list (\zuli, \zoli)
    LIST_ITEM_SETTINGS, // sets the number of a list item
    SECTION_HEADING,
    MAJOR_TITLE,
    REFERENCE,          // a reference under a heading (\r, \mr, \sr)
    VERSE_NUMBER,
    BLANK_LINE,
    HORIZONTAL_LINE,
    INVISIBLE,          // not shown (\id, \rem, \toc...)
    ILLUSTRATION,
    VIDEO,
    SIDEBAR,
    TABLE
}
