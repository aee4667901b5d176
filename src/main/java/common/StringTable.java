package common;

import java.util.LinkedHashMap;

// The app's interface strings by id, each in the languages it is translated to
public class StringTable extends LinkedHashMap<String, TextMap> {

    public TextMap add(String id) {
        TextMap texts = new TextMap();
        put(id, texts);
        return texts;
    }

    public void removeString(String id) {
        remove(id);
    }
}
