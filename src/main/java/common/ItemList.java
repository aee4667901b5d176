package common;

import java.util.ArrayList;
import java.util.function.Function;

// A list whose items are made from a name or id as they are added
public class ItemList<T> extends ArrayList<T> {

    private final Function<String, T> factory;

    public ItemList(Function<String, T> factory) {
        this.factory = factory;
    }

    public T add(String id) {
        T item = factory.apply(id);
        add(item);
        return item;
    }
}
