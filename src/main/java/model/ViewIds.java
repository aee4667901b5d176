package model;

import java.util.ArrayList;
import java.util.List;

// The ids of the footers shown below a book or a chapter, in order
public class ViewIds {

    private final List<Integer> ids = new ArrayList<>();

    public void add(int id) {
        ids.add(id);
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    // The first id, or 0 if there is none
    public int getFirst() {
        return ids.isEmpty() ? 0 : ids.get(0);
    }
}
