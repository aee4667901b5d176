package model;

import java.util.ArrayList;

// A list of books, in the order they are put in
public class ChapterList extends ArrayList<Chapter> {

    public void insert(int index, Chapter book) {
        add(index, book);
    }
}
