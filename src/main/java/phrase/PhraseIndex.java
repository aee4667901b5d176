package phrase;

import annotation.StyleIndex;
import annotation.StyleSink;

// The audio phrases of a chapter: for each verse (placement key) the sink
// that styles its phrase divs. Phrases have no bookmarks or notes.
public class PhraseIndex extends StyleIndex {

    public void put(StyleSink phrases) {
        setVerseStyle(phrases);
    }

    // The phrases of the verse, or null when it has none
    public StyleSink get(String key) {
        return getVerseStyle(key);
    }

    public StyleSink getPhrases(String verse) {
        return get(verse);
    }
}
