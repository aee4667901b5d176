package reference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// The verses selected in a chapter, in the order selected
public class TextRange implements Iterable<TextSpan> {

    private final List<TextSpan> spans = new ArrayList<>();

    public void add(TextSpan span) {
        spans.add(span);
    }

    public void add(String verse) {
        add(new TextSpan(verse));
    }

    public boolean isEmpty() {
        return spans.isEmpty();
    }

    // True when the verse (e.g. "4" or "4-5") is one of the selected verses
    public boolean contains(String verse) {
        if (verse == null || verse.isEmpty()) {
            return false;
        }
        for (TextSpan span : spans) {
            if (span.overlaps(verse)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<TextSpan> iterator() {
        return spans.iterator();
    }
}
