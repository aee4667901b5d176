package model;

import java.util.LinkedHashMap;

// Verses of a book that stand at another reference than in the standard versification: from -> to
public class VerseMappings extends LinkedHashMap<String, String> {

    public void add(String from, String to) {
        put(from, to);
    }
}
