package app.render;

import model.Book;
import model.Chapter;
import model.Passage;

/**
 * Told by a renderer each time it has rendered a chapter of a book.
 */
public interface RenderListener {

    /**
     * Called after the page of a chapter has been rendered.
     *
     * @param book      the collection or translation
     * @param chapter   the book of the collection (e.g. JHN)
     * @param paragraph the chapter that was rendered
     */
    void onRendered(Book book, Chapter chapter, Passage paragraph);
}
