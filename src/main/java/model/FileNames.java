package model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// The phrases of a chapter (or page) in audio order; their labels name the audio files of a verse: a, b, c...
public class FileNames implements Iterable<PhraseSpan> {

    private final List<PhraseSpan> phrases = new ArrayList<>();

    // The label of the phrase with this index: 0 -> "a", 25 -> "z", 26 -> "aa"; "" below 0
    public static String labelFor(int index) {
        if (index < 0) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        int n = index;
        do {
            label.insert(0, (char) ('a' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return label.toString();
    }

    // The file label for the file index of a render context
    public static String forLocator(int fileIndex) {
        return labelFor(fileIndex);
    }

    public void add(PhraseSpan phrase) {
        phrases.add(phrase);
    }

    public int size() {
        return phrases.size();
    }

    public boolean isEmpty() {
        return phrases.isEmpty();
    }

    @Override
    public Iterator<PhraseSpan> iterator() {
        return phrases.iterator();
    }

    // The phrase with this index, or null
    public PhraseSpan getPhrase(int index) {
        return (index >= 0 && index < phrases.size()) ? phrases.get(index) : null;
    }

    // The phrase with this id, else the first phrase of the verse with this id
    public PhraseSpan findSpan(String id) {
        if (id == null) {
            return null;
        }
        for (PhraseSpan phrase : phrases) {
            if (phrase.getId().equals(id)) {
                return phrase;
            }
        }
        for (PhraseSpan phrase : phrases) {
            if (phrase.getChapterId().equals(id)) {
                return phrase;
            }
        }
        return null;
    }

    // True if the text is split into phrases
    public boolean hasPhrases() {
        for (PhraseSpan phrase : phrases) {
            if (phrase.getType() == LevelType.PHRASE_LEVEL) {
                return true;
            }
        }
        return false;
    }

    // The index of the phrase of this verse with this label, looked for from index from on, then from the start; -1 if none
    public int findPhraseIndex(String chapterId, String label, int from) {
        int first = Math.max(from, 0);
        for (int i = first; i < phrases.size(); i++) {
            if (matches(phrases.get(i), chapterId, label)) {
                return i;
            }
        }
        for (int i = 0; i < Math.min(first, phrases.size()); i++) {
            if (matches(phrases.get(i), chapterId, label)) {
                return i;
            }
        }
        return -1;
    }

    // The level of this verse, or null
    public PhraseSpan findLevel(String verse) {
        for (PhraseSpan phrase : phrases) {
            if (phrase.getChapterId().equals(verse)) {
                return phrase;
            }
        }
        return null;
    }

    // True if the verse is marked at verse level with this name (any name if name is empty)
    public boolean isMarked(String verse, String name) {
        for (PhraseSpan phrase : phrases) {
            if (phrase.getChapterId().equals(verse) && phrase.getType() == LevelType.VERSE_LEVEL
                    && (name == null || name.isEmpty() || name.equals(phrase.getName()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(PhraseSpan phrase, String chapterId, String label) {
        return phrase.getChapterId().equals(chapterId) && phrase.getLabel().equals(label);
    }
}
