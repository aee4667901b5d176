package common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

// A list whose items are made from a name or id as they are added
public class ItemList<T> extends ArrayList<T> {

    private final Function<String, T> factory;
    private final Map<String, T> itemsById = new HashMap<>();

    public ItemList(Function<String, T> factory) {
        this.factory = factory;
    }

    public T add(String id) {
        T item = factory.apply(id);
        add(item);
        itemsById.put(id, item);
        return item;
    }

    // The item added under the id, or null
    public T find(String id) {
        return itemsById.get(id);
    }
}
