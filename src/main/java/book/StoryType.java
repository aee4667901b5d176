package book;

// The kind of a story book: a picture story shows a picture on each page
public enum StoryType {
    PICTURE_STORY
}
