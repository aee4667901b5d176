package model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A verse or a range of verses, such as "16", "16-18" or "16a"; letters after a number are ignored
public class VerseRange {

    private static final Pattern RANGE = Pattern.compile("\\s*(\\d+)[a-z]?\\s*(?:[-\u2011\u2013]\\s*(\\d+)[a-z]?)?\\s*");

    private final int start;
    private final int end;

    // Text that is no verse range gives an empty range, which contains no verse
    public VerseRange(String text) {
        Matcher m = (text != null) ? RANGE.matcher(text) : null;
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            end = (m.group(2) != null) ? Math.max(start, Integer.parseInt(m.group(2))) : start;
        } else {
            start = 0;
            end = -1;
        }
    }

    public static boolean isValid(String text) {
        return text != null && RANGE.matcher(text).matches();
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return end < start;
    }

    public boolean contains(int verse) {
        return verse >= start && verse <= end;
    }

    // True if the two ranges share at least one verse
    public boolean overlaps(VerseRange other) {
        return !isEmpty() && !other.isEmpty() && start <= other.end && other.start <= end;
    }

    // True if every verse of the other range is in this one
    public boolean covers(VerseRange other) {
        return !isEmpty() && !other.isEmpty() && start <= other.start && other.end <= end;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "";
        }
        return (end > start) ? start + "-" + end : Integer.toString(start);
    }
}
