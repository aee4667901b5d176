package model;

import java.util.ArrayList;
import java.util.List;

// The entries of a glossary, found by their word
public class WordIndex {

    private final List<TokenGroup> entries = new ArrayList<>();

    public TokenGroup add(String word) {
        TokenGroup entry = new TokenGroup(word);
        entries.add(entry);
        return entry;
    }

    public int size() {
        return entries.size();
    }

    // The index of the entry of this word, ignoring case and outer spaces; -1 if none
    public int indexOf(String word) {
        if (word == null) {
            return -1;
        }
        String key = word.trim();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getName().trim().equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    // The entry with this index, or null
    public TokenGroup getEntry(int index) {
        return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
    }
}
